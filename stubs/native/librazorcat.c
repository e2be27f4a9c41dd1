/*
 * Stand-in for the vendor's native license client library (librazorcat-mingw), so that the
 * license manager runs on Linux. Built as liblibrazorcat-mingw.so and loaded through JNA.
 * - Settings are key=value lines in the user configuration file ($FLS_CONFIG, else
 *   $HOME/.fls/fls.cfg), read at LIC_Attach and written by every setter.
 * - The registry is the text file named by $FLS_REGISTRY, as in the Java stand-in OS.java.
 * - Service and autostart registrations are settings: they stand in for the Windows service
 *   manager and the autostart entry.
 * - The local server is the stand-in flsd.exe below the install path, started detached.
 */
#define _GNU_SOURCE
#include "fls.h"

#include <errno.h>
#include <fcntl.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <sys/wait.h>
#include <time.h>
#include <unistd.h>

#define NOT_RUNNING 0
#define AS_SERVICE 1
#define AS_APPLICATION 2
#define NOT_VALID 3

#define INSTALL_KEY "SOFTWARE\\Obbebex\\FLS_4.0\\Path"
#define ENV_KEY "SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment\\"

static char server_name[256];
static int server_port, local_port, start_method;
static char license_file[4096];
static int service, service_autostart, application;
static int use_local;
static char last_error[4096];
static char buffer[4096];

static void
set_error(const char *format, ...)
{
  va_list args;
  va_start(args, format);
  vsnprintf(last_error, sizeof last_error - 1, format, args);
  va_end(args);
  strcat(last_error, "\n");
}

static int
succeed(void)
{
  last_error[0] = '\0';
  return 1;
}

const char *
LIB_GetUserFLSConfigPath(void)
{
  const char *path = getenv("FLS_CONFIG");
  if (path != NULL && *path != '\0')
    return path;
  snprintf(buffer, sizeof buffer, "%s/.fls/fls.cfg", getenv("HOME") ? getenv("HOME") : ".");
  return buffer;
}

static void
save_config(void)
{
  char path[4096];
  snprintf(path, sizeof path, "%s", LIB_GetUserFLSConfigPath());
  for (char *slash = strchr(path + 1, '/'); slash != NULL; slash = strchr(slash + 1, '/'))
  {
    *slash = '\0';
    mkdir(path, 0755);
    *slash = '/';
  }
  FILE *f = fopen(path, "w");
  if (f == NULL)
    return;
  fprintf(f, "server=%s\nserver_port=%d\nlocal_port=%d\nlicense_file=%s\nstart_method=%d\n"
          "service=%d\nservice_autostart=%d\napplication=%d\n", server_name, server_port,
          local_port, license_file, start_method, service, service_autostart, application);
  fclose(f);
}

/* Reads the registry file's lines into lines[] (at most max), returns their count or -1. */
static int
read_registry(char lines[][1024], int max)
{
  const char *path = getenv("FLS_REGISTRY");
  FILE *f = path ? fopen(path, "r") : NULL;
  int n = 0;
  if (f == NULL)
    return -1;
  while (n < max && fgets(lines[n], 1024, f) != NULL)
  {
    lines[n][strcspn(lines[n], "\r\n")] = '\0';
    if (lines[n][0] != '\0')
      n++;
  }
  fclose(f);
  return n;
}

static int
find_value(char lines[][1024], int n, const char *name)
{
  size_t len = strlen(name);
  for (int i = 0; i < n; i++)
    if (strncasecmp(lines[i], name, len) == 0 && lines[i][len] == '=')
      return i;
  return -1;
}

/* Sets (value != NULL) or removes the registry value name; returns 1 on success. */
static int
write_registry(const char *name, const char *value)
{
  static char lines[512][1024];
  int n = read_registry(lines, 511);
  if (n < 0)
  {
    set_error("Registry file '%s': %s", getenv("FLS_REGISTRY") ? getenv("FLS_REGISTRY") : "", strerror(errno));
    return 0;
  }
  int i = find_value(lines, n, name);
  if (i < 0 && value == NULL)
  {
    set_error("%s: %s", name, strerror(ENOENT));
    return 0;
  }
  if (i < 0)
    i = n++;
  FILE *f = fopen(getenv("FLS_REGISTRY"), "w");
  if (f == NULL)
  {
    set_error("Registry file '%s': %s", getenv("FLS_REGISTRY"), strerror(errno));
    return 0;
  }
  for (int j = 0; j < n; j++)
  {
    if (j != i)
      fprintf(f, "%s\n", lines[j]);
    else if (value != NULL)
      fprintf(f, "%s=%s\n", name, value);
  }
  fclose(f);
  return succeed();
}

static const char *
read_registry_value(const char *name)
{
  static char lines[512][1024];
  int n = read_registry(lines, 512);
  int i = n < 0 ? -1 : find_value(lines, n, name);
  if (i < 0)
    return NULL;
  snprintf(buffer, sizeof buffer, "%s", lines[i] + strlen(name) + 1);
  return buffer;
}

const char *
LIB_GetFLSInstallPath(void)
{
  const char *path = read_registry_value(INSTALL_KEY);
  return path ? path : "";
}

void
LIC_Attach(void)
{
  snprintf(server_name, sizeof server_name, "localhost");
  server_port = local_port = 10000;
  license_file[0] = '\0';
  start_method = service = service_autostart = application = use_local = 0;
  FILE *f = fopen(LIB_GetUserFLSConfigPath(), "r");
  char line[4200];
  while (f != NULL && fgets(line, sizeof line, f) != NULL)
  {
    line[strcspn(line, "\r\n")] = '\0';
    char *value = strchr(line, '=');
    if (value == NULL)
      continue;
    *value++ = '\0';
    if (strcmp(line, "server") == 0)
      snprintf(server_name, sizeof server_name, "%s", value);
    else if (strcmp(line, "license_file") == 0)
      snprintf(license_file, sizeof license_file, "%s", value);
    else if (strcmp(line, "server_port") == 0)
      server_port = atoi(value);
    else if (strcmp(line, "local_port") == 0)
      local_port = atoi(value);
    else if (strcmp(line, "start_method") == 0)
      start_method = atoi(value);
    else if (strcmp(line, "service") == 0)
      service = atoi(value);
    else if (strcmp(line, "service_autostart") == 0)
      service_autostart = atoi(value);
    else if (strcmp(line, "application") == 0)
      application = atoi(value);
  }
  if (f != NULL)
    fclose(f);
  last_error[0] = '\0';
}

void LIC_Detach(void) { last_error[0] = '\0'; }

int LIC_SERVER_NOT_RUNNING(void) { return NOT_RUNNING; }
int LIC_SERVER_AS_SERVICE(void) { return AS_SERVICE; }
int LIC_SERVER_AS_APPLICATION(void) { return AS_APPLICATION; }
int LIC_SERVER_NOT_VALID(void) { return NOT_VALID; }

const char *LIC_GetLastError(void) { return last_error; }
const char *LIC_GetServerName(void) { return server_name; }
int LIC_GetServerPort(void) { return server_port; }
int LIC_GetLocalPort(void) { return local_port; }
const char *LIC_GetLicenseFile(void) { return license_file; }
int LIC_GetStartMethod(void) { return start_method; }

void
LIC_SetLicenseFile(const char *file)
{
  snprintf(license_file, sizeof license_file, "%s", file ? file : "");
  save_config();
}

void LIC_SetLocalPort(int port) { local_port = port; save_config(); }
void LIC_SetStartMethod(int method) { start_method = method; save_config(); }

void
LIC_SetDefaultServer(const char *name, int port)
{
  snprintf(server_name, sizeof server_name, "%s", name ? name : "");
  server_port = port;
  save_config();
}

void LIC_UseLocalServer(void) { use_local = 1; }
void LIC_UseDefaultServer(void) { use_local = 0; }

const char *
LIC_MapSystemError(int error)
{
  snprintf(buffer, sizeof buffer, "%s\n", strerror(error));
  return buffer;
}

const char *
LIC_GetHostId(void)
{
  static char id[16];
  fls_hostid(id, sizeof id);
  return id;
}

/* Asks name:port for INFO; the status from the first line of its answer. */
static int
probe(const char *name, int port, char *reason, size_t size)
{
  char answer[512];
  int n = fls_query(name, port, "INFO\n", answer, sizeof answer, 3000, reason, size);
  if (n < 0)
    return NOT_RUNNING;
  answer[strcspn(answer, "\r\n")] = '\0';
  size_t len = strlen(answer);
  if (len >= 10 && strcmp(answer + len - 10, "as service") == 0)
    return AS_SERVICE;
  if (len >= 14 && strcmp(answer + len - 14, "as application") == 0)
    return AS_APPLICATION;
  snprintf(reason, size, "%s:%d: not a license server: '%.200s'", name, port, answer);
  return NOT_VALID;
}

int
LIC_CheckServer(const char *name, int port)
{
  char reason[1024];
  int status = probe(name, port, reason, sizeof reason);
  if (status == AS_SERVICE || status == AS_APPLICATION)
    succeed();
  else
    set_error("%s", reason);
  return status;
}

static int
port_open(int port)
{
  const char *reason;
  int fd = fls_connect("localhost", port, 1000, &reason);
  if (fd < 0)
    return 0;
  close(fd);
  return 1;
}

int LIC_CheckLocalServer(void) { return port_open(local_port); }

int
LIC_CanCheckOut(void)
{
  char reason[1024];
  int status = use_local ? probe("localhost", local_port, reason, sizeof reason)
                         : probe(server_name, server_port, reason, sizeof reason);
  return status == AS_SERVICE || status == AS_APPLICATION;
}

int LIC_CheckService(void) { return service; }
int LIC_CheckApplication(void) { return application; }

int
LIC_CheckAutostart(void)
{
  if (start_method == AS_SERVICE)
    return service && service_autostart;
  return start_method == AS_APPLICATION && application;
}

int LIC_RegisterService(void) { service = 1; save_config(); return succeed(); }
int LIC_UnregisterService(void) { service = service_autostart = 0; save_config(); return succeed(); }
int LIC_RegisterApplication(void) { application = 1; save_config(); return succeed(); }
int LIC_UnregisterApplication(void) { application = 0; save_config(); return succeed(); }

int
LIC_ChangeService(int autostart)
{
  if (!service)
  {
    set_error("The license server service is not registered.");
    return 0;
  }
  service_autostart = autostart != 0;
  save_config();
  return succeed();
}

int
LIC_SetRegEnv(const char *env, const char *value)
{
  char name[1024];
  snprintf(name, sizeof name, ENV_KEY "%s", env);
  return write_registry(name, value ? value : "");
}

int
LIC_RemoveRegEnv(const char *env)
{
  char name[1024];
  snprintf(name, sizeof name, ENV_KEY "%s", env);
  return write_registry(name, NULL);
}

/* Waits up to ten seconds until localhost:port accepts connections (up != 0) or refuses them. */
static int
wait_port(int port, int up)
{
  for (int i = 0; i < 100; i++)
  {
    if (port_open(port) == up)
      return 1;
    struct timespec pause = { 0, 100000000 };
    nanosleep(&pause, NULL);
  }
  return 0;
}

/* Starts <install path>/bin/flsd.exe detached, as a server outlives its starter. */
static int
start_server(const char *mode, int port, const char *file)
{
  char exe[4200], port_text[16];
  snprintf(exe, sizeof exe, "%s/bin/flsd.exe", LIB_GetFLSInstallPath());
  snprintf(port_text, sizeof port_text, "%d", port);
  if (access(exe, X_OK) != 0)
  {
    set_error("The license server '%s' cannot be started: %s", exe, strerror(errno));
    return 0;
  }
  pid_t child = fork();
  if (child == 0)
  {
    setsid();
    if (fork() == 0)
    {
      closefrom(0);
      open("/dev/null", O_RDWR);
      dup(0);
      dup(0);
      execl(exe, exe, mode, "--port", port_text, "--file", file, (char *) NULL);
    }
    _exit(0);
  }
  if (child < 0)
  {
    set_error("The license server cannot be started: %s", strerror(errno));
    return 0;
  }
  waitpid(child, NULL, 0);
  if (!wait_port(port, 1))
  {
    set_error("The license server did not start on port %d.", port);
    return 0;
  }
  return succeed();
}

int
LIC_StartApplication(void)
{
  return start_server("--application", local_port, license_file);
}

int
LIC_StartService(void)
{
  char port[64];
  if (!service)
  {
    set_error("The license server service is not registered.");
    return 0;
  }
  const char *value = read_registry_value(ENV_KEY "FLSD_30_PORT");
  if (value == NULL)
  {
    set_error("The service's environment value FLSD_30_PORT is not set.");
    return 0;
  }
  snprintf(port, sizeof port, "%s", value);
  value = read_registry_value(ENV_KEY "FLSD_30_FILE");
  if (value == NULL)
  {
    set_error("The service's environment value FLSD_30_FILE is not set.");
    return 0;
  }
  return start_server("--service", atoi(port), value);
}

/* Sends request to the local server; 1 when it answers OK. */
static int
tell_local_server(const char *request)
{
  char answer[1024], reason[1024];
  int n = fls_query("localhost", local_port, request, answer, sizeof answer, 5000, reason, sizeof reason);
  if (n < 0)
  {
    set_error("No local license server answers: %s", reason);
    return 0;
  }
  answer[strcspn(answer, "\r\n")] = '\0';
  if (strcmp(answer, "OK") != 0)
  {
    set_error("The local license server refused '%.*s': %s", (int) strcspn(request, "\n"), request, answer);
    return 0;
  }
  return succeed();
}

static int
stop_server(void)
{
  if (!tell_local_server("STOP\n"))
    return 0;
  if (!wait_port(local_port, 0))
  {
    set_error("The local license server on port %d did not stop.", local_port);
    return 0;
  }
  return succeed();
}

int LIC_StopApplication(void) { return stop_server(); }
int LIC_StopService(void) { return stop_server(); }

int
LIC_StartLog(const char *file)
{
  char request[4200];
  snprintf(request, sizeof request, "LOG %s\n", file);
  return tell_local_server(request);
}

int LIC_StopLog(void) { return tell_local_server("NOLOG\n"); }
