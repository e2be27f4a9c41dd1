/*
 * Stand-in helpers shared by the native stand-ins: see fls.h.
 */
#include "fls.h"

#include <errno.h>
#include <fcntl.h>
#include <ifaddrs.h>
#include <linux/if_packet.h>
#include <net/if.h>
#include <netdb.h>
#include <poll.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

static int
connect_one(const struct addrinfo *ai, int timeout_ms)
{
  int fd = socket(ai->ai_family, ai->ai_socktype | SOCK_CLOEXEC, ai->ai_protocol);
  if (fd < 0)
    return -1;
  int flags = fcntl(fd, F_GETFL);
  fcntl(fd, F_SETFL, flags | O_NONBLOCK);
  if (connect(fd, ai->ai_addr, ai->ai_addrlen) < 0)
  {
    if (errno != EINPROGRESS)
    {
      int e = errno;
      close(fd);
      errno = e;
      return -1;
    }
    struct pollfd p = { fd, POLLOUT, 0 };
    int err = 0;
    socklen_t len = sizeof err;
    if (poll(&p, 1, timeout_ms) <= 0)
      err = ETIMEDOUT;
    else
      getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len);
    if (err != 0)
    {
      close(fd);
      errno = err;
      return -1;
    }
  }
  fcntl(fd, F_SETFL, flags);
  return fd;
}

int
fls_connect(const char *host, int port, int timeout_ms, const char **reason)
{
  struct addrinfo hints, *list, *ai;
  char service[16];
  memset(&hints, 0, sizeof hints);
  hints.ai_family = AF_UNSPEC;
  hints.ai_socktype = SOCK_STREAM;
  snprintf(service, sizeof service, "%d", port);
  int rc = getaddrinfo(host, service, &hints, &list);
  if (rc != 0)
  {
    *reason = gai_strerror(rc);
    return -2;
  }
  int fd = -1;
  errno = ECONNREFUSED;
  for (ai = list; ai != NULL && fd < 0; ai = ai->ai_next)
    fd = connect_one(ai, timeout_ms);
  int e = errno;
  freeaddrinfo(list);
  errno = e;
  *reason = strerror(e);
  return fd;
}

int
fls_query(const char *host, int port, const char *request, char *answer, size_t size,
          int timeout_ms, char *reason, size_t reason_size)
{
  const char *why;
  int fd = fls_connect(host, port, timeout_ms, &why);
  if (fd < 0)
  {
    snprintf(reason, reason_size, "%s:%d: %s", host, port, why);
    return -1;
  }
  struct timeval tv = { timeout_ms / 1000, (timeout_ms % 1000) * 1000 };
  setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
  size_t n = 0;
  ssize_t got = send(fd, request, strlen(request), MSG_NOSIGNAL);
  while (got >= 0 && n + 1 < size && (got = recv(fd, answer + n, size - 1 - n, 0)) > 0)
    n += got;
  answer[n] = '\0';
  close(fd);
  return (int) n;
}

void
fls_hostid(char *buf, size_t size)
{
  struct ifaddrs *list, *ifa;
  buf[0] = '\0';
  if (getifaddrs(&list) != 0)
    return;
  for (ifa = list; ifa != NULL; ifa = ifa->ifa_next)
  {
    if (ifa->ifa_addr == NULL || ifa->ifa_addr->sa_family != AF_PACKET || (ifa->ifa_flags & IFF_LOOPBACK))
      continue;
    const struct sockaddr_ll *ll = (const struct sockaddr_ll *) ifa->ifa_addr;
    if (ll->sll_halen != 6)
      continue;
    const unsigned char *a = ll->sll_addr;
    if ((a[0] | a[1] | a[2] | a[3] | a[4] | a[5]) == 0)
      continue;
    snprintf(buf, size, "%02X%02X%02X%02X%02X%02X", a[0], a[1], a[2], a[3], a[4], a[5]);
    break;
  }
  freeifaddrs(list);
}
