/*
 * SGway: the C gateway library behind JibServer's native methods.
 * Linux SCSI generic I/O (ioctl SG_IO) through a fixed table of control blocks;
 * a handle is its control block's index.
 */
#define _DEFAULT_SOURCE
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <scsi/sg.h>
#include <sys/ioctl.h>
#include <sys/utsname.h>

#include "com_hp_sanmgr_hostagent_scsigateway_JibServer.h"

#define SGWAY_WHAT "@(#)SGway 1.0"
#define MAX_JCB    64
#define MAX_CDB    16
#define MAX_SENSE  64
#define ERROR_TEXT 256

/* The transfer directions of JibAccess. */
#define IO_WRITE   0
#define IO_READ    1
#define IO_NO_DATA 2

typedef struct
{
  int            in_use;
  int            fd;
  char          *filename;
  unsigned char  sense[MAX_SENSE];
  int            sense_len;
  unsigned char *data;
  int            data_len;
  int            max_buffer;
  int            last_error;
  char           last_error_text[ERROR_TEXT];
} JCB;

static JCB jcb[MAX_JCB];
static pthread_mutex_t jcb_lock = PTHREAD_MUTEX_INITIALIZER;
static int lib_error;
static char lib_error_text[ERROR_TEXT];
static int debug_log;

static void sg_log(const char *fmt, ...)
{
  va_list ap;

  if (!debug_log)
    return;
  va_start(ap, fmt);
  fputs("SGway: ", stderr);
  vfprintf(stderr, fmt, ap);
  fputc('\n', stderr);
  va_end(ap);
}

/* Keeps an error as the block's last error, or the library's own when b is NULL. */
static void set_error(JCB *b, int code, const char *fmt, ...)
{
  va_list ap;
  char *text = b ? b->last_error_text : lib_error_text;

  va_start(ap, fmt);
  vsnprintf(text, ERROR_TEXT, fmt, ap);
  va_end(ap);
  if (b)
    b->last_error = code;
  else
    lib_error = code;
  sg_log("error %d: %s", code, text);
}

/* The open block of a handle, or NULL. */
static JCB *open_block(jint handle)
{
  if (handle < 0 || handle >= MAX_JCB || !jcb[handle].in_use)
    return NULL;
  return &jcb[handle];
}

static jbyteArray new_bytes(JNIEnv *env, const unsigned char *bytes, int len)
{
  jbyteArray array;

  if (bytes == NULL || len <= 0)
    return NULL;
  array = (*env)->NewByteArray(env, len);
  if (array != NULL)
    (*env)->SetByteArrayRegion(env, array, 0, len, (const jbyte *)bytes);
  return array;
}

JNIEXPORT jint JNICALL Java_com_hp_sanmgr_hostagent_scsigateway_JibServer_jniOpen
  (JNIEnv *env, jobject self, jstring filename)
{
  const char *name = (*env)->GetStringUTFChars(env, filename, NULL);
  int fd, handle = -1;

  if (name == NULL)
    return -1;
  fd = open(name, O_RDWR);
  pthread_mutex_lock(&jcb_lock);
  if (fd < 0)
  {
    set_error(NULL, errno, "open %s: %s", name, strerror(errno));
  }
  else
  {
    for (handle = 0; handle < MAX_JCB && jcb[handle].in_use; handle++)
      ;
    if (handle == MAX_JCB)
    {
      close(fd);
      handle = -1;
      set_error(NULL, EMFILE, "open %s: all %d handles in use", name, MAX_JCB);
    }
    else
    {
      memset(&jcb[handle], 0, sizeof(JCB));
      jcb[handle].in_use = 1;
      jcb[handle].fd = fd;
      jcb[handle].filename = strdup(name);
      sg_log("open %s: handle %d", name, handle);
    }
  }
  pthread_mutex_unlock(&jcb_lock);
  (*env)->ReleaseStringUTFChars(env, filename, name);
  return handle;
}

JNIEXPORT jstring JNICALL Java_com_hp_sanmgr_hostagent_scsigateway_JibServer_jniGetFilename
  (JNIEnv *env, jobject self, jint handle)
{
  JCB *b = open_block(handle);

  return b ? (*env)->NewStringUTF(env, b->filename) : NULL;
}

/* Describes a failed command: SCSI, host and driver status, and the sense key, ASC and ASCQ. */
static void set_command_error(JCB *b, const sg_io_hdr_t *io)
{
  const unsigned char *s = b->sense;
  int descriptor = (s[0] & 0x7e) == 0x72;

  if (b->sense_len >= (descriptor ? 4 : 14))
    set_error(b, io->status, "%s: SCSI status 0x%02x, host status 0x%x, driver status 0x%x,"
              " sense key 0x%x, ASC 0x%02x, ASCQ 0x%02x", b->filename, io->status,
              io->host_status, io->driver_status, s[descriptor ? 1 : 2] & 0x0f,
              s[descriptor ? 2 : 12], s[descriptor ? 3 : 13]);
  else
    set_error(b, io->status, "%s: SCSI status 0x%02x, host status 0x%x, driver status 0x%x",
              b->filename, io->status, io->host_status, io->driver_status);
}

JNIEXPORT jint JNICALL Java_com_hp_sanmgr_hostagent_scsigateway_JibServer_jniScsi
  (JNIEnv *env, jobject self, jint handle, jbyteArray cdb, jint cdb_len, jint timeout,
   jbyteArray data_buf, jint data_buf_len, jint io_direction)
{
  JCB *b = open_block(handle);
  unsigned char cmd[MAX_CDB];
  unsigned char *buf = NULL;
  int len = data_buf_len > 0 ? data_buf_len : 0;
  int buf_array_len = data_buf ? (*env)->GetArrayLength(env, data_buf) : 0;
  int n = (*env)->GetArrayLength(env, cdb);
  sg_io_hdr_t io;

  if (b == NULL)
  {
    set_error(NULL, EBADF, "scsi: handle %d is not open", handle);
    return -1;
  }
  free(b->data);
  b->data = NULL;
  b->data_len = 0;
  b->sense_len = 0;
  b->last_error = 0;
  b->last_error_text[0] = '\0';

  if (cdb_len < n)
    n = cdb_len < 0 ? 0 : cdb_len;
  if (n > MAX_CDB)
    n = MAX_CDB;
  (*env)->GetByteArrayRegion(env, cdb, 0, n, (jbyte *)cmd);
  if (len > 0 && (buf = calloc(len, 1)) == NULL)
  {
    set_error(b, ENOMEM, "%s: no memory for %d data bytes", b->filename, len);
    return -1;
  }
  if (io_direction == IO_WRITE && data_buf != NULL)
    (*env)->GetByteArrayRegion(env, data_buf, 0, len < buf_array_len ? len : buf_array_len, (jbyte *)buf);

  memset(&io, 0, sizeof(io));
  io.interface_id = 'S';
  io.cmd_len = n;
  io.cmdp = cmd;
  io.mx_sb_len = MAX_SENSE;
  io.sbp = b->sense;
  io.dxfer_direction = io_direction == IO_WRITE ? SG_DXFER_TO_DEV
                     : io_direction == IO_READ ? SG_DXFER_FROM_DEV : SG_DXFER_NONE;
  io.dxfer_len = len;
  io.dxferp = buf;
  io.timeout = timeout * 1000;
  sg_log("scsi %s: opcode 0x%02x, %d CDB bytes, %d data bytes, direction %d",
         b->filename, n > 0 ? cmd[0] : 0, n, len, io_direction);

  if (ioctl(b->fd, SG_IO, &io) < 0)
  {
    set_error(b, errno, "%s: SG_IO: %s", b->filename, strerror(errno));
    free(buf);
    return -1;
  }
  b->sense_len = io.sb_len_wr;
  if (io_direction == IO_READ && buf != NULL)
  {
    b->data = buf;
    b->data_len = len - io.resid;
    if (data_buf != NULL)
      (*env)->SetByteArrayRegion(env, data_buf, 0, b->data_len < buf_array_len ? b->data_len : buf_array_len,
                                 (const jbyte *)buf);
  }
  else
  {
    free(buf);
  }
  if (io.status != 0 || io.host_status != 0 || io.driver_status != 0)
  {
    set_command_error(b, &io);
    return -1;
  }
  if (len > b->max_buffer)
    b->max_buffer = len;
  return 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_hp_sanmgr_hostagent_scsigateway_JibServer_jniGetSenseBytes
  (JNIEnv *env, jobject self, jint handle)
{
  JCB *b = open_block(handle);

  return b ? new_bytes(env, b->sense, b->sense_len) : NULL;
}

JNIEXPORT jint JNICALL Java_com_hp_sanmgr_hostagent_scsigateway_JibServer_jniGetSenseBytesLength
  (JNIEnv *env, jobject self, jint handle)
{
  JCB *b = open_block(handle);

  return b ? b->sense_len : 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_hp_sanmgr_hostagent_scsigateway_JibServer_jniGetDataBytes
  (JNIEnv *env, jobject self, jint handle)
{
  JCB *b = open_block(handle);

  return b ? new_bytes(env, b->data, b->data_len) : NULL;
}

JNIEXPORT jint JNICALL Java_com_hp_sanmgr_hostagent_scsigateway_JibServer_jniGetDataBytesLength
  (JNIEnv *env, jobject self, jint handle)
{
  JCB *b = open_block(handle);

  return b ? b->data_len : 0;
}

JNIEXPORT jint JNICALL Java_com_hp_sanmgr_hostagent_scsigateway_JibServer_jniGetLastError
  (JNIEnv *env, jobject self, jint handle)
{
  JCB *b = open_block(handle);

  return b ? b->last_error : lib_error;
}

JNIEXPORT jstring JNICALL Java_com_hp_sanmgr_hostagent_scsigateway_JibServer_jniGetLastErrorText
  (JNIEnv *env, jobject self, jint handle)
{
  JCB *b = open_block(handle);
  jstring text;

  pthread_mutex_lock(&jcb_lock);
  text = (*env)->NewStringUTF(env, b ? b->last_error_text : lib_error_text);
  pthread_mutex_unlock(&jcb_lock);
  return text;
}

JNIEXPORT jint JNICALL Java_com_hp_sanmgr_hostagent_scsigateway_JibServer_jniClose
  (JNIEnv *env, jobject self, jint handle)
{
  JCB *b;
  int status = 0;

  pthread_mutex_lock(&jcb_lock);
  b = open_block(handle);
  if (b == NULL)
  {
    set_error(NULL, EBADF, "close: handle %d is not open", handle);
    status = -1;
  }
  else
  {
    sg_log("close %s: handle %d", b->filename, handle);
    close(b->fd);
    free(b->filename);
    free(b->data);
    memset(b, 0, sizeof(JCB));
  }
  pthread_mutex_unlock(&jcb_lock);
  return status;
}

JNIEXPORT jstring JNICALL Java_com_hp_sanmgr_hostagent_scsigateway_JibServer_jniGetVersion
  (JNIEnv *env, jobject self)
{
  return (*env)->NewStringUTF(env, SGWAY_WHAT);
}

JNIEXPORT jint JNICALL Java_com_hp_sanmgr_hostagent_scsigateway_JibServer_jniGetMaxBufferSize
  (JNIEnv *env, jobject self, jint handle)
{
  JCB *b = open_block(handle);

  return b ? b->max_buffer : -1;
}

/* Reads host, target and LUN of an open handle's device; NULL when it is not open or the ioctl fails. */
static struct sg_scsi_id *scsi_id(jint handle, struct sg_scsi_id *id)
{
  JCB *b = open_block(handle);

  if (b == NULL)
    return NULL;
  memset(id, 0, sizeof(*id));
  if (ioctl(b->fd, SG_GET_SCSI_ID, id) < 0)
  {
    set_error(b, errno, "%s: SG_GET_SCSI_ID: %s", b->filename, strerror(errno));
    return NULL;
  }
  return id;
}

JNIEXPORT jint JNICALL Java_com_hp_sanmgr_hostagent_scsigateway_JibServer_jniGetBusId
  (JNIEnv *env, jobject self, jint handle)
{
  struct sg_scsi_id id;

  return scsi_id(handle, &id) ? id.host_no : -1;
}

JNIEXPORT jint JNICALL Java_com_hp_sanmgr_hostagent_scsigateway_JibServer_jniGetTargetId
  (JNIEnv *env, jobject self, jint handle)
{
  struct sg_scsi_id id;

  return scsi_id(handle, &id) ? id.scsi_id : -1;
}

JNIEXPORT jint JNICALL Java_com_hp_sanmgr_hostagent_scsigateway_JibServer_jniGetLunId
  (JNIEnv *env, jobject self, jint handle)
{
  struct sg_scsi_id id;

  return scsi_id(handle, &id) ? id.lun : -1;
}

JNIEXPORT jint JNICALL Java_com_hp_sanmgr_hostagent_scsigateway_JibServer_jniInitSGwayLog
  (JNIEnv *env, jobject self)
{
  const char *flag = getenv("SGWAY_DEBUG");

  debug_log = flag != NULL && strcmp(flag, "0") != 0;
  sg_log("debug log on, %s", SGWAY_WHAT + 4);
  return 0;
}

JNIEXPORT jstring JNICALL Java_com_hp_sanmgr_hostagent_scsigateway_JibServer_jniGetHostType
  (JNIEnv *env, jobject self)
{
  struct utsname name;

  return uname(&name) == 0 ? (*env)->NewStringUTF(env, name.sysname) : NULL;
}

JNIEXPORT jint JNICALL Java_com_hp_sanmgr_hostagent_scsigateway_JibServer_jniIsValidHandle
  (JNIEnv *env, jobject self, jint handle)
{
  return handle >= 0 && handle < MAX_JCB;
}

JNIEXPORT jint JNICALL Java_com_hp_sanmgr_hostagent_scsigateway_JibServer_jniGetJCBIndex
  (JNIEnv *env, jobject self, jint handle)
{
  return handle;
}

JNIEXPORT jint JNICALL Java_com_hp_sanmgr_hostagent_scsigateway_JibServer_jniGetMaxJCB
  (JNIEnv *env, jobject self)
{
  return MAX_JCB;
}
