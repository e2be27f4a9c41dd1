/*
 * Stand-in for the vendor's migration tool migratekey.exe, so that the license manager runs on
 * Linux: migratekey.exe [--port N] asks the license server on localhost:N (default 10000) for
 * the migration information and prints it.
 */
#include "fls.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

int
main(int argc, char **argv)
{
  int port = 10000;
  char answer[65536], reason[1024];
  if (argc == 3 && strcmp(argv[1], "--port") == 0)
    port = atoi(argv[2]);
  else if (argc != 1)
  {
    printf("migratekey: usage: migratekey.exe [--port N]\n");
    return 1;
  }
  int n = fls_query("localhost", port, "MIGRATE\n", answer, sizeof answer, 10000, reason, sizeof reason);
  if (n < 0)
  {
    printf("migratekey: %s\n", reason);
    return 1;
  }
  if (n == 0)
  {
    printf("migratekey: no answer from the license server on port %d\n", port);
    return 1;
  }
  fputs(answer, stdout);
  return 0;
}
