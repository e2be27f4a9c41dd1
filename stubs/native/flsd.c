/*
 * Stand-in for the vendor's license server flsd.exe, so that the license manager runs on Linux.
 * It grants no license, ever.
 *   flsd.exe --check <license file>   tells what it finds in the file; the key is never accepted
 *   flsd.exe --service|--application --port N --file F
 *                                     answers one request line a connection: INFO, NGKEY (always
 *                                     refused), MIGRATE, LOG <file>, NOLOG, STOP
 */
#include "fls.h"

#include <errno.h>
#include <netinet/in.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

static int
check(const char *file)
{
  FILE *f = fopen(file, "r");
  char line[4096];
  int keys = 0, chars = 0, in_key = 0;
  if (f == NULL)
  {
    printf("License file '%s': %s.\n", file, strerror(errno));
  }
  else
  {
    while (fgets(line, sizeof line, f) != NULL)
    {
      line[strcspn(line, "\r\n")] = '\0';
      if (strncmp(line, "=====", 5) == 0)
      {
        printf("Header: %s\n", line);
        in_key = 1;
      }
      else if (strstr(line, "valid until") != NULL)
        printf("%s\n", line);
      else if (in_key)
      {
        /* the separator line may also follow the key's last characters on the same line */
        char *end = strstr(line, "-----");
        if (end != NULL)
        {
          *end = '\0';
          in_key = 0;
        }
        if (line[0] != '\0')
        {
          keys++;
          chars += strlen(line);
        }
      }
    }
    if (ferror(f))
      printf("License file '%s': %s.\n", file, strerror(errno));
    else if (keys == 0)
      printf("License file '%s' holds no license key.\n", file);
    else
      printf("License key: %d line(s), %d characters.\n", keys, chars);
    fclose(f);
  }
  printf("The license key is not accepted by this license server.\n");
  return 1;
}

static const char *mode;
static int port;
static const char *license_file;
static FILE *log_file;
static char log_name[4200];

/* Writes the answer to request into answer[size]; returns 0 when the server is to stop. */
static int
answer_request(char *request, char *answer, size_t size)
{
  char hostid[16], user[256], host[256], extra[2];
  int days;
  int go_on = 1;
  fls_hostid(hostid, sizeof hostid);
  if (strcmp(request, "INFO") == 0)
    snprintf(answer, size, "License server running as %s\nPort: %d\nLicense file: %s\nHost id: %s\nLog file: %s\n",
             mode, port, license_file, hostid, log_file ? log_name : "off");
  else if (strncmp(request, "NGKEY ", 6) == 0)
  {
    if (sscanf(request, "NGKEY %255s ALL %255s %d %1s", user, host, &days, extra) == 3)
      snprintf(answer, size, "Check out refused: this license server grants no license.\n");
    else
      snprintf(answer, size, "Malformed check out request; expected NGKEY <user> ALL <hostid> <days>.\n");
  }
  else if (strcmp(request, "MIGRATE") == 0)
  {
    int n = snprintf(answer, size, "Host id: %s\nPort: %d\nLicense file: %s\n", hostid, port, license_file);
    FILE *f = fopen(license_file, "r");
    if (f == NULL)
      snprintf(answer + n, size - n, "License file '%s': %s.\n", license_file, strerror(errno));
    else
    {
      answer[n + fread(answer + n, 1, size - n - 1, f)] = '\0';
      fclose(f);
    }
  }
  else if (strncmp(request, "LOG ", 4) == 0)
  {
    FILE *f = fopen(request + 4, "a");
    if (f == NULL)
      snprintf(answer, size, "Cannot open log file '%s': %s.\n", request + 4, strerror(errno));
    else
    {
      if (log_file != NULL)
        fclose(log_file);
      log_file = f;
      snprintf(log_name, sizeof log_name, "%s", request + 4);
      snprintf(answer, size, "OK\n");
    }
  }
  else if (strcmp(request, "NOLOG") == 0)
  {
    if (log_file != NULL)
      fclose(log_file);
    log_file = NULL;
    snprintf(answer, size, "OK\n");
  }
  else if (strcmp(request, "STOP") == 0)
  {
    snprintf(answer, size, "OK\n");
    go_on = 0;
  }
  else
    snprintf(answer, size, "Unknown request '%s'.\n", request);
  return go_on;
}

static int
serve(void)
{
  struct sockaddr_in address;
  int one = 1;
  int listener = socket(AF_INET, SOCK_STREAM, 0);
  setsockopt(listener, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
  memset(&address, 0, sizeof address);
  address.sin_family = AF_INET;
  address.sin_addr.s_addr = htonl(INADDR_ANY);
  address.sin_port = htons(port);
  if (bind(listener, (struct sockaddr *) &address, sizeof address) != 0 || listen(listener, 16) != 0)
  {
    fprintf(stderr, "flsd.exe: port %d: %s\n", port, strerror(errno));
    return 1;
  }
  signal(SIGPIPE, SIG_IGN);
  for (int go_on = 1; go_on;)
  {
    int fd = accept(listener, NULL, NULL);
    if (fd < 0)
      continue;
    struct timeval tv = { 5, 0 };
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    char request[4200], answer[65536];
    size_t n = 0;
    ssize_t got;
    while (n + 1 < sizeof request && (got = recv(fd, request + n, sizeof request - 1 - n, 0)) > 0)
    {
      n += got;
      if (memchr(request, '\n', n) != NULL)
        break;
    }
    request[n] = '\0';
    request[strcspn(request, "\r\n")] = '\0';
    if (request[0] != '\0')
    {
      go_on = answer_request(request, answer, sizeof answer);
      send(fd, answer, strlen(answer), MSG_NOSIGNAL);
      if (log_file != NULL)
      {
        fprintf(log_file, "> %s\n< %.*s\n", request, (int) strcspn(answer, "\n"), answer);
        fflush(log_file);
      }
    }
    close(fd);
  }
  close(listener);
  return 0;
}

int
main(int argc, char **argv)
{
  if (argc == 3 && strcmp(argv[1], "--check") == 0)
    return check(argv[2]);
  for (int i = 1; i < argc; i++)
  {
    if (strcmp(argv[i], "--service") == 0 || strcmp(argv[i], "--application") == 0)
      mode = argv[i] + 2;
    else if (strcmp(argv[i], "--port") == 0 && i + 1 < argc)
      port = atoi(argv[++i]);
    else if (strcmp(argv[i], "--file") == 0 && i + 1 < argc)
      license_file = argv[++i];
  }
  if (mode == NULL || port <= 0 || license_file == NULL)
  {
    fprintf(stderr, "usage: flsd.exe --check <license file>\n"
                    "       flsd.exe --service|--application --port N --file <license file>\n");
    return 2;
  }
  return serve();
}
