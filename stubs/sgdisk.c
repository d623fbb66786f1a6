/*
 * Stand-in SCSI disk for machines with no SCSI device: not a driver, and no part of the gateway.
 * Loaded with LD_PRELOAD, it wraps ioctl(): SG_IO and SG_GET_SCSI_ID on a descriptor of a regular
 * file are answered as a direct-access disk whose medium is that file, in 512-byte blocks. Every
 * other call goes on to the real ioctl. The file's name gives the address in cNtNdN form (c2t5d1:
 * host 2, target 5, LUN 1), else 0, 0, 0.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <errno.h>
#include <libgen.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>
#include <scsi/sg.h>
#include <sys/stat.h>

#define BLOCK 512

static unsigned get_be(const unsigned char *p, int n)
{
  unsigned v = 0;

  while (n-- > 0)
    v = v << 8 | *p++;
  return v;
}

static void put_be(unsigned char *p, unsigned v, int n)
{
  while (n-- > 0)
  {
    p[n] = v & 0xff;
    v >>= 8;
  }
}

/* Ends a command with CHECK CONDITION, sense key ILLEGAL REQUEST and the given ASC, fixed format. */
static void illegal_request(sg_io_hdr_t *io, int asc)
{
  unsigned char sense[18] = {0x70, 0, 0x05, 0, 0, 0, 0, 10, 0, 0, 0, 0, (unsigned char)asc, 0};
  int n = io->mx_sb_len < sizeof(sense) ? io->mx_sb_len : sizeof(sense);

  io->status = 0x02;
  io->masked_status = 0x01;
  io->driver_status = 0x08;
  io->info |= SG_INFO_CHECK;
  if (io->sbp != NULL && n > 0)
    memcpy(io->sbp, sense, n);
  io->sb_len_wr = n;
}

/* Copies at most n bytes of a reply to the caller's buffer and sets the residue. */
static void reply(sg_io_hdr_t *io, const unsigned char *bytes, unsigned n)
{
  if (n > io->dxfer_len)
    n = io->dxfer_len;
  memcpy(io->dxferp, bytes, n);
  io->resid = io->dxfer_len - n;
}

static int disk_command(int fd, off_t size, sg_io_hdr_t *io)
{
  const unsigned char *cdb = io->cmdp;
  unsigned char inquiry[36] = {0, 0, 5, 2, 31};
  unsigned char capacity[8];
  unsigned blocks = size / BLOCK, lba, count, n;
  ssize_t done;

  io->status = io->masked_status = io->host_status = io->driver_status = 0;
  io->info = SG_INFO_OK;
  io->sb_len_wr = 0;
  io->resid = 0;
  if (io->dxfer_direction == SG_DXFER_NONE)
    io->dxfer_len = 0;
  switch (io->cmd_len > 0 ? cdb[0] : -1)
  {
  case 0x00: /* TEST UNIT READY */
    return 0;
  case 0x12: /* INQUIRY */
    memcpy(inquiry + 8, "STANDIN SGDISK          1.0 ", 28);
    n = get_be(cdb + 3, 2);
    reply(io, inquiry, n < sizeof(inquiry) ? n : sizeof(inquiry));
    return 0;
  case 0x25: /* READ CAPACITY(10) */
    put_be(capacity, blocks - 1, 4);
    put_be(capacity + 4, BLOCK, 4);
    reply(io, capacity, sizeof(capacity));
    return 0;
  case 0x28: /* READ(10) */
  case 0x2a: /* WRITE(10) */
    lba = get_be(cdb + 2, 4);
    count = get_be(cdb + 7, 2);
    if (lba > blocks || count > blocks - lba)
    {
      illegal_request(io, 0x21);
      return 0;
    }
    n = count * BLOCK < io->dxfer_len ? count * BLOCK : io->dxfer_len;
    done = cdb[0] == 0x28 ? pread(fd, io->dxferp, n, (off_t)lba * BLOCK)
                          : pwrite(fd, io->dxferp, n, (off_t)lba * BLOCK);
    if (done < 0)
      return -1;
    io->resid = io->dxfer_len - done;
    return 0;
  default:
    illegal_request(io, 0x20);
    return 0;
  }
}

static int disk_address(int fd, struct sg_scsi_id *id)
{
  char link[64], path[4096];
  ssize_t n;
  int host = 0, target = 0, lun = 0;

  snprintf(link, sizeof(link), "/proc/self/fd/%d", fd);
  n = readlink(link, path, sizeof(path) - 1);
  if (n >= 0)
  {
    path[n] = '\0';
    if (sscanf(basename(path), "c%dt%dd%d", &host, &target, &lun) != 3)
      host = target = lun = 0;
  }
  memset(id, 0, sizeof(*id));
  id->host_no = host;
  id->scsi_id = target;
  id->lun = lun;
  return 0;
}

int ioctl(int fd, unsigned long request, ...)
{
  static int (*real_ioctl)(int, unsigned long, ...);
  struct stat st;
  va_list ap;
  void *arg;

  va_start(ap, request);
  arg = va_arg(ap, void *);
  va_end(ap);
  if ((request == SG_IO || request == SG_GET_SCSI_ID) && fstat(fd, &st) == 0 && S_ISREG(st.st_mode))
    return request == SG_IO ? disk_command(fd, st.st_size, arg) : disk_address(fd, arg);
  if (real_ioctl == NULL)
    real_ioctl = (int (*)(int, unsigned long, ...))dlsym(RTLD_NEXT, "ioctl");
  return real_ioctl(fd, request, arg);
}
