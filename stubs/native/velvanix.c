/* Stand-in for the host's VelvaNix frame-store device: the JNI library "velvanix" behind VelvaNix.NativeGrid. */
/*
 * The frame store keeps grids of 8-bit samples. Each grid is a file
 *     <velvanix.dir>/<collection>.<i>.vnx
 * (a 16-byte header: magic "VNX1", width, height, flags; then width*height bytes, row by row),
 * mapped shared, so that separate program runs see the same grids by name while they run.
 * A collection opened by a name the store does not hold yet is created with three black grids
 * of the frame size <velvanix.size> ("WIDTHxHEIGHT").
 * Settings (Java system properties): velvanix.dir (default /tmp/velvanix),
 *                                    velvanix.size (default 512x512).
 * Samples cross the interface as 0..4095 (_rd, _wr, _rdblk, _wrblk) and are kept as 0..255;
 * _setblk takes a value already scaled to 0..255 (NativeGrid scales it by gainB).
 * Region calls take the inclusive corners (left, top, right, bottom), as every Grid caller passes them.
 * Every write marks the grid current (new data); the viewer clears the mark after it has shown it.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <errno.h>
#include <dirent.h>
#include <fcntl.h>
#include <unistd.h>
#include <sys/mman.h>
#include <sys/stat.h>

#define MAX_GRIDS 256
#define HEADER 16
#define FLAG_CURRENT 1
#define FLAG_QUIT 2

typedef struct {
	char name[512];
	int width, height;
	unsigned char *map;	/* header + samples */
	size_t size;
} grid_t;

static grid_t grids[MAX_GRIDS];	/* handle = index + 1 */
static jshort *rows[MAX_GRIDS];	/* row buffers, handle = index + 1 */
static char store_dir[1024];
static int frame_w, frame_h;
static int settings_read = 0;

static void throw_error(JNIEnv *env, const char *cls, const char *what, const char *arg)
{
	char msg[1600];
	snprintf(msg, sizeof msg, "velvanix: %s %s%s%s", what, arg ? arg : "",
		errno ? ": " : "", errno ? strerror(errno) : "");
	jclass c = (*env)->FindClass(env, cls);
	if (c != NULL)
		(*env)->ThrowNew(env, c, msg);
}

/* System.getProperty(key), or def when it is not set */
static void get_property(JNIEnv *env, const char *key, const char *def, char *out, size_t n)
{
	snprintf(out, n, "%s", def);
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	if (sys == NULL)
		return;
	jmethodID gp = (*env)->GetStaticMethodID(env, sys, "getProperty",
		"(Ljava/lang/String;)Ljava/lang/String;");
	if (gp == NULL)
		return;
	jstring v = (jstring) (*env)->CallStaticObjectMethod(env, sys, gp, (*env)->NewStringUTF(env, key));
	if (v == NULL)
		return;
	const char *s = (*env)->GetStringUTFChars(env, v, NULL);
	if (s[0] != '\0')
		snprintf(out, n, "%s", s);
	(*env)->ReleaseStringUTFChars(env, v, s);
}

static void read_settings(JNIEnv *env)
{
	char size[64];
	get_property(env, "velvanix.dir", "/tmp/velvanix", store_dir, sizeof store_dir);
	get_property(env, "velvanix.size", "512x512", size, sizeof size);
	if (sscanf(size, "%dx%d", &frame_w, &frame_h) != 2 || frame_w <= 0 || frame_h <= 0) {
		frame_w = 512;
		frame_h = 512;
	}
	settings_read = 1;
}

/* mkdir -p store_dir */
static int make_store(void)
{
	char path[1024];
	snprintf(path, sizeof path, "%s", store_dir);
	for (char *p = path + 1; ; p++) {
		if (*p == '/' || *p == '\0') {
			char c = *p;
			*p = '\0';
			if (mkdir(path, 0777) != 0 && errno != EEXIST)
				return -1;
			*p = c;
			if (c == '\0')
				break;
		}
	}
	errno = 0;
	return 0;
}

static grid_t *grid_of(JNIEnv *env, jint handle)
{
	if (handle < 1 || handle > MAX_GRIDS || grids[handle - 1].map == NULL) {
		char h[32];
		snprintf(h, sizeof h, "%d", (int) handle);
		errno = 0;
		throw_error(env, "java/lang/IllegalArgumentException", "no open grid with handle", h);
		return NULL;
	}
	return &grids[handle - 1];
}

static unsigned char *flags_of(grid_t *g) { return g->map + 12; }
static unsigned char *pixels_of(grid_t *g) { return g->map + HEADER; }

static int to_byte(int v)	/* 0..4095 -> 0..255 */
{
	if (v <= 0)
		return 0;
	if (v >= 4095)
		return 255;
	return (v * 255 + 2047) / 4095;
}

static int to_sample(int b)	/* 0..255 -> 0..4095 */
{
	return (b * 4095 + 127) / 255;
}

static void put_int(unsigned char *p, int v)
{
	p[0] = v & 255; p[1] = (v >> 8) & 255; p[2] = (v >> 16) & 255; p[3] = (v >> 24) & 255;
}

static int get_int(const unsigned char *p)
{
	return p[0] | (p[1] << 8) | (p[2] << 16) | (p[3] << 24);
}

/* opens (create: creates) the grid file "path", named "name"; returns its handle, 0 on failure */
static int open_grid(JNIEnv *env, const char *path, const char *name, int create)
{
	int slot;
	for (slot = 0; slot < MAX_GRIDS && grids[slot].map != NULL; slot++)
		;
	if (slot == MAX_GRIDS) {
		errno = 0;
		throw_error(env, "java/lang/IllegalStateException", "too many open grids at", path);
		return 0;
	}
	int fd = open(path, create ? (O_RDWR | O_CREAT | O_EXCL) : O_RDWR, 0666);
	if (fd < 0) {
		throw_error(env, "java/lang/IllegalStateException", "cannot open", path);
		return 0;
	}
	unsigned char head[HEADER];
	if (create) {
		memset(head, 0, HEADER);
		memcpy(head, "VNX1", 4);
		put_int(head + 4, frame_w);
		put_int(head + 8, frame_h);
		if (write(fd, head, HEADER) != HEADER
			|| ftruncate(fd, HEADER + (off_t) frame_w * frame_h) != 0) {
			throw_error(env, "java/lang/IllegalStateException", "cannot write", path);
			close(fd);
			return 0;
		}
	} else if (pread(fd, head, HEADER, 0) != HEADER || memcmp(head, "VNX1", 4) != 0) {
		errno = 0;
		throw_error(env, "java/lang/IllegalStateException", "not a frame-store grid:", path);
		close(fd);
		return 0;
	}
	grid_t *g = &grids[slot];
	g->width = get_int(head + 4);
	g->height = get_int(head + 8);
	g->size = HEADER + (size_t) g->width * g->height;
	void *m = mmap(NULL, g->size, PROT_READ | PROT_WRITE, MAP_SHARED, fd, 0);
	close(fd);
	if (m == MAP_FAILED) {
		throw_error(env, "java/lang/IllegalStateException", "cannot map", path);
		return 0;
	}
	g->map = m;
	snprintf(g->name, sizeof g->name, "%s", name);
	return slot + 1;
}

static int ends_with(const char *s, const char *tail)
{
	size_t n = strlen(s), m = strlen(tail);
	return n > m && strcmp(s + n - m, tail) == 0;
}

static int select_grid(const struct dirent *d)
{
	return ends_with(d->d_name, ".vnx");
}

JNIEXPORT void JNICALL Java_VelvaNix_NativeGrid__1init(JNIEnv *env, jclass cls)
{
	read_settings(env);
	if (make_store() != 0)
		throw_error(env, "java/lang/IllegalStateException", "cannot make the store folder", store_dir);
}

JNIEXPORT void JNICALL Java_VelvaNix_NativeGrid__1finit(JNIEnv *env, jclass cls)
{
	for (int i = 0; i < MAX_GRIDS; i++) {
		if (grids[i].map != NULL) {
			munmap(grids[i].map, grids[i].size);
			grids[i].map = NULL;
		}
		free(rows[i]);
		rows[i] = NULL;
	}
}

/* opens every grid the store holds, in name order */
JNIEXPORT jint JNICALL Java_VelvaNix_NativeGrid__1openc(JNIEnv *env, jclass cls, jintArray handles, jint maxNum)
{
	if (!settings_read)
		Java_VelvaNix_NativeGrid__1init(env, cls);
	if ((*env)->ExceptionCheck(env))
		return 0;
	struct dirent **list;
	int n = scandir(store_dir, &list, select_grid, alphasort);
	if (n < 0) {
		throw_error(env, "java/lang/IllegalStateException", "cannot list", store_dir);
		return 0;
	}
	int count = 0;
	for (int i = 0; i < n; i++) {
		if (count < maxNum && !(*env)->ExceptionCheck(env)) {
			char path[2048], name[512];
			snprintf(path, sizeof path, "%s/%s", store_dir, list[i]->d_name);
			snprintf(name, sizeof name, "%.*s", (int) strlen(list[i]->d_name) - 4, list[i]->d_name);
			jint h = open_grid(env, path, name, 0);
			if (h != 0)
				(*env)->SetIntArrayRegion(env, handles, count++, 1, &h);
		}
		free(list[i]);
	}
	free(list);
	return count;
}

/* opens the grids <name>.0, <name>.1, ... of a collection; creates three when there is none */
JNIEXPORT jint JNICALL Java_VelvaNix_NativeGrid__1nopenc(JNIEnv *env, jclass cls, jstring jname, jintArray handles, jint maxNum)
{
	if (!settings_read)
		Java_VelvaNix_NativeGrid__1init(env, cls);
	if ((*env)->ExceptionCheck(env))
		return 0;
	const char *s = (*env)->GetStringUTFChars(env, jname, NULL);
	char coll[400];
	snprintf(coll, sizeof coll, "%s", s);
	(*env)->ReleaseStringUTFChars(env, jname, s);

	char path[2048], name[512];
	snprintf(path, sizeof path, "%s/%s.0.vnx", store_dir, coll);
	int create = access(path, F_OK) != 0;
	int count = 0;
	for (int i = 0; count < maxNum; i++) {
		snprintf(name, sizeof name, "%s.%d", coll, i);
		snprintf(path, sizeof path, "%s/%s.vnx", store_dir, name);
		if (create ? i >= 3 : access(path, F_OK) != 0)
			break;
		jint h = open_grid(env, path, name, create);
		if (h == 0)
			break;
		(*env)->SetIntArrayRegion(env, handles, count++, 1, &h);
	}
	return count;
}

JNIEXPORT jstring JNICALL Java_VelvaNix_NativeGrid__1name_1(JNIEnv *env, jobject self, jint handle)
{
	grid_t *g = grid_of(env, handle);
	return g ? (*env)->NewStringUTF(env, g->name) : NULL;
}

JNIEXPORT jint JNICALL Java_VelvaNix_NativeGrid__1xres_1(JNIEnv *env, jobject self, jint handle)
{
	grid_t *g = grid_of(env, handle);
	return g ? g->width : 0;
}

JNIEXPORT jint JNICALL Java_VelvaNix_NativeGrid__1yres_1(JNIEnv *env, jobject self, jint handle)
{
	grid_t *g = grid_of(env, handle);
	return g ? g->height : 0;
}

JNIEXPORT jint JNICALL Java_VelvaNix_NativeGrid__1rd(JNIEnv *env, jobject self, jint handle, jint x, jint y)
{
	grid_t *g = grid_of(env, handle);
	if (g == NULL || x < 0 || y < 0 || x >= g->width || y >= g->height)
		return 0;
	return to_sample(pixels_of(g)[(size_t) y * g->width + x]);
}

JNIEXPORT void JNICALL Java_VelvaNix_NativeGrid__1wr(JNIEnv *env, jobject self, jint handle, jint x, jint y, jint value)
{
	grid_t *g = grid_of(env, handle);
	if (g == NULL || x < 0 || y < 0 || x >= g->width || y >= g->height)
		return;
	pixels_of(g)[(size_t) y * g->width + x] = (unsigned char) to_byte(value);
	*flags_of(g) |= FLAG_CURRENT;
}

/* the part of the region inside the grid, in columns x0..x1 (x1 exclusive) */
static void clip(grid_t *g, int l, int r, int *x0, int *x1)
{
	*x0 = l < 0 ? 0 : l;
	*x1 = r >= g->width ? g->width : r + 1;
}

static jshort *row_of(JNIEnv *env, jint rowBuffer)
{
	if (rowBuffer < 1 || rowBuffer > MAX_GRIDS || rows[rowBuffer - 1] == NULL) {
		char h[32];
		snprintf(h, sizeof h, "%d", (int) rowBuffer);
		errno = 0;
		throw_error(env, "java/lang/IllegalArgumentException", "no row buffer", h);
		return NULL;
	}
	return rows[rowBuffer - 1];
}

/* reads the samples of (l,t)..(r,b) into buf, row after row */
JNIEXPORT void JNICALL Java_VelvaNix_NativeGrid__1rdblk(JNIEnv *env, jobject self, jint handle,
	jint l, jint t, jint r, jint b, jshortArray buf, jint rowBuffer)
{
	grid_t *g = grid_of(env, handle);
	jshort *row = row_of(env, rowBuffer);
	if (g == NULL || row == NULL)
		return;
	int x0, x1, k = 0;
	clip(g, l, r, &x0, &x1);
	for (int y = t; y <= b; y++, k += r - l + 1) {
		if (y < 0 || y >= g->height || x1 <= x0)
			continue;
		unsigned char *p = pixels_of(g) + (size_t) y * g->width;
		for (int x = x0; x < x1; x++)
			row[x - x0] = (jshort) to_sample(p[x]);
		(*env)->SetShortArrayRegion(env, buf, k + x0 - l, x1 - x0, row);
		if ((*env)->ExceptionCheck(env))
			return;
	}
}

/* writes buf, row after row, into (l,t)..(r,b) */
JNIEXPORT void JNICALL Java_VelvaNix_NativeGrid__1wrblk(JNIEnv *env, jobject self, jint handle,
	jint l, jint t, jint r, jint b, jshortArray buf, jint rowBuffer)
{
	grid_t *g = grid_of(env, handle);
	jshort *row = row_of(env, rowBuffer);
	if (g == NULL || row == NULL)
		return;
	int x0, x1, k = 0;
	clip(g, l, r, &x0, &x1);
	for (int y = t; y <= b; y++, k += r - l + 1) {
		if (y < 0 || y >= g->height || x1 <= x0)
			continue;
		(*env)->GetShortArrayRegion(env, buf, k + x0 - l, x1 - x0, row);
		if ((*env)->ExceptionCheck(env))
			return;
		unsigned char *p = pixels_of(g) + (size_t) y * g->width;
		for (int x = x0; x < x1; x++)
			p[x] = (unsigned char) to_byte(row[x - x0]);
	}
	*flags_of(g) |= FLAG_CURRENT;
}

/* fills (l,t)..(r,b) with an 8-bit value */
JNIEXPORT void JNICALL Java_VelvaNix_NativeGrid__1setblk(JNIEnv *env, jobject self, jint handle,
	jint l, jint t, jint r, jint b, jint value)
{
	grid_t *g = grid_of(env, handle);
	if (g == NULL)
		return;
	int x0, x1;
	clip(g, l, r, &x0, &x1);
	unsigned char v = value < 0 ? 0 : value > 255 ? 255 : value;
	for (int y = t < 0 ? 0 : t; y <= b && y < g->height; y++)
		if (x1 > x0)
			memset(pixels_of(g) + (size_t) y * g->width + x0, v, x1 - x0);
	*flags_of(g) |= FLAG_CURRENT;
}

/* a row buffer as wide as the grid */
JNIEXPORT jint JNICALL Java_VelvaNix_NativeGrid__1allocrow(JNIEnv *env, jobject self, jint handle)
{
	grid_t *g = grid_of(env, handle);
	if (g == NULL)
		return 0;
	for (int i = 0; i < MAX_GRIDS; i++) {
		if (rows[i] == NULL) {
			rows[i] = calloc(g->width > 0 ? g->width : 1, sizeof(jshort));
			return rows[i] ? i + 1 : 0;
		}
	}
	errno = 0;
	throw_error(env, "java/lang/IllegalStateException", "too many row buffers for", g->name);
	return 0;
}

static jint get_flag(JNIEnv *env, jint handle, int flag)
{
	grid_t *g = grid_of(env, handle);
	return g ? ((*(volatile unsigned char *) flags_of(g) & flag) != 0) : 0;
}

static void set_flag(JNIEnv *env, jint handle, int flag, int on)
{
	grid_t *g = grid_of(env, handle);
	if (g == NULL)
		return;
	if (on)
		*flags_of(g) |= flag;
	else
		*flags_of(g) &= ~flag;
}

JNIEXPORT jint JNICALL Java_VelvaNix_NativeGrid__1sync_1current(JNIEnv *env, jobject self, jint handle)
{
	return get_flag(env, handle, FLAG_CURRENT);
}

JNIEXPORT void JNICALL Java_VelvaNix_NativeGrid__1sync_1nocurrent(JNIEnv *env, jobject self, jint handle)
{
	set_flag(env, handle, FLAG_CURRENT, 0);
}

JNIEXPORT void JNICALL Java_VelvaNix_NativeGrid__1sync_1setcurrent(JNIEnv *env, jobject self, jint handle)
{
	set_flag(env, handle, FLAG_CURRENT, 1);
}

JNIEXPORT jint JNICALL Java_VelvaNix_NativeGrid__1sync_1quit(JNIEnv *env, jobject self, jint handle)
{
	return get_flag(env, handle, FLAG_QUIT);
}

JNIEXPORT void JNICALL Java_VelvaNix_NativeGrid__1sync_1setquit(JNIEnv *env, jobject self, jint handle)
{
	set_flag(env, handle, FLAG_QUIT, 1);
}

JNIEXPORT void JNICALL Java_VelvaNix_NativeGrid__1sync_1noquit(JNIEnv *env, jobject self, jint handle)
{
	set_flag(env, handle, FLAG_QUIT, 0);
}
