/*
 * Stand-in helpers shared by the native stand-ins (license client library, license server,
 * migration tool): connecting to a license server and the machine's host id.
 */
#ifndef FLS_H
#define FLS_H

#include <stddef.h>

/* Connects to host:port within timeout_ms; returns the socket, or -1 with errno set
   (a name that does not resolve gives -2, its reason in *reason). */
int fls_connect(const char *host, int port, int timeout_ms, const char **reason);

/* Sends request (ending in "\n") over a new connection and reads the answer until the server
   closes it or timeout_ms passes without data, at most size - 1 bytes; returns the answer's
   length, or -1 where it cannot connect, with the reason in reason[reason_size]. */
int fls_query(const char *host, int port, const char *request, char *answer, size_t size,
              int timeout_ms, char *reason, size_t reason_size);

/* The 12 upper-case hex digits of the first non-loopback interface's hardware address,
   "" when there is none. */
void fls_hostid(char *buf, size_t size);

#endif
