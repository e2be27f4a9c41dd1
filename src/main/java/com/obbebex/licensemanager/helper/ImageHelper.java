/*
 * Lazily creates one shared instance that builds ImageDescriptors from PNG resources under /full
 * on the classpath; on failure it prints the stack trace and returns null.
 */
package com.obbebex.licensemanager.helper;

import org.eclipse.jface.resource.ImageDescriptor;

public class ImageHelper {
	private static ImageHelper imageHelper = null;
	private ImageHelper(){
		
	}
	public static ImageHelper getImageHelper(){
		if(imageHelper==null){
			imageHelper = new ImageHelper();
		}
		return imageHelper;
	}
	public ImageDescriptor createImageDescriptor(String imageId){
		try{
			// For example, "save" resolves to /full/save.png.
			return ImageDescriptor.createFromURL((getClass().getResource("/full/"+imageId+".png")));
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
	public ImageDescriptor createImageDescriptor(String imageId,boolean enable){
		// For example, ("save", false) resolves to /full/dlcl24/save.png.
		String type = enable?"elcl24/":"dlcl24/";
		try{
			return ImageDescriptor.createFromURL((getClass().getResource("/full/"+type+imageId+".png")));
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
}
