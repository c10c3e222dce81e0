/*
 * Stand-in for the signature pad device driver and its JNI bindings, which cannot be had here.
 * It is not the driver: it simulates the attached devices from files, so that the Java device
 * library can run without the hardware.
 *
 * The directory in the system property "proscript.devices" holds one file per attached device;
 * the file's absolute path is the device path. Its "key=value" lines describe the device (vendor
 * and product in hex, model, manufacturer, width, height, depth, serial, uuid as 32 hex digits);
 * its "pen X Y PRESSURE" and "swipe T1|T2|T3" lines are the input the device reports, in file
 * order. Each device keeps an ARGB frame buffer and everything set on it in memory, by path.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dirent.h>
#include <limits.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define VERSION_MAJOR 1
#define VERSION_MINOR 0
#define VERSION_RELEASE 0
#define DRIVER_NAME "proscript stand-in"
#define TABLE_SIZE 256
#define PKG "com/garrafen/proscript/"

#define DEVICE_FN(ret, name, ...) \
	JNIEXPORT ret JNICALL Java_com_garrafen_proscript_Device_##name(JNIEnv *env, jobject self, ##__VA_ARGS__)
#define MANAGER_FN(ret, name) \
	JNIEXPORT ret JNICALL Java_com_garrafen_proscript_DeviceManager_##name(JNIEnv *env, jclass cls)

/* The stored settings objects, each returned as last set or as a new default. */
enum { OBJ_DISPLAY_SETTINGS, OBJ_CONFIGURATION, OBJ_OUTPUT, OBJ_PERIPHERAL, OBJ_GENERAL, OBJ_PEN, OBJ_TOUCH,
	OBJ_FREQUENCY, OBJ_COUNT };
static const char *OBJ_CLASSES[OBJ_COUNT] = { PKG "DisplaySettings", PKG "Configuration", PKG "OutputConfiguration",
	PKG "PeripheralConfiguration", PKG "GeneralParameters", PKG "PenParameters", PKG "TouchParameters",
	PKG "FrequencyAmplitude" };

typedef struct {
	int vendor, product, width, height, depth;
	char model[128], manufacturer[128], serial[128], uuid[64];
} device_info;

typedef struct sim_device {
	struct sim_device *next;
	char *path;
	device_info info;
	unsigned char uuid[16];
	uint32_t *display;
	int power_state, run_mode, startup_mode, active_screen, primary_region, genii_pid;
	int resource_index, region_index, screen_index;
	jboolean proscript_mode, easyscript_mode;
	unsigned char genii_guid[16];
	unsigned char asic[256];
	jobject objects[OBJ_COUNT];
	jobject resources[TABLE_SIZE], regions[TABLE_SIZE], screens[TABLE_SIZE];
	jobject calibration;
	jbyte *ect;
	jsize ect_len;
	jbyte *firmware, *firmware_update;
	size_t firmware_len, firmware_update_len;
	int delivered;
	int (*pens)[3];
	int pen_count;
	int button_down;
} sim_device;

static sim_device *devices;
static JavaVM *vm;
static jclass manager;
static char **known;
static int known_count;

static void throw_io(JNIEnv *env, const char *msg)
{
	(*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), msg);
}

static jobject new_object(JNIEnv *env, const char *cls, const char *sig, ...)
{
	va_list args;
	jclass c = (*env)->FindClass(env, cls);
	jobject o;
	va_start(args, sig);
	o = (*env)->NewObjectV(env, c, (*env)->GetMethodID(env, c, "<init>", sig), args);
	va_end(args);
	return o;
}

/* A malloc'd copy of a system property, or NULL when it is not set. */
static char *get_property(JNIEnv *env, const char *key)
{
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring value = (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, key));
	const char *chars;
	char *copy;
	if (!value)
		return NULL;
	chars = (*env)->GetStringUTFChars(env, value, NULL);
	copy = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, value, chars);
	return copy;
}

static int compare_paths(const void *a, const void *b)
{
	return strcmp(*(char *const *)a, *(char *const *)b);
}

/* The sorted paths of the device files; none without the property or the directory. */
static int list_devices(JNIEnv *env, char ***paths)
{
	char *dir = get_property(env, "proscript.devices"), full[PATH_MAX], *abs = NULL;
	DIR *d = dir ? opendir(dir) : NULL;
	struct dirent *e;
	struct stat st;
	int n = 0;
	*paths = NULL;
	if (d && (abs = realpath(dir, NULL)) != NULL) {
		while ((e = readdir(d)) != NULL) {
			snprintf(full, sizeof full, "%s/%s", abs, e->d_name);
			if (e->d_name[0] == '.' || stat(full, &st) != 0 || !S_ISREG(st.st_mode))
				continue;
			*paths = realloc(*paths, (n + 1) * sizeof(char *));
			(*paths)[n++] = strdup(full);
		}
		qsort(*paths, n, sizeof(char *), compare_paths);
	}
	if (d)
		closedir(d);
	free(abs);
	free(dir);
	return n;
}

static void free_list(char **paths, int n)
{
	for (int i = 0; i < n; i++)
		free(paths[i]);
	free(paths);
}

static int is_input_line(const char *line)
{
	return strncmp(line, "pen ", 4) == 0 || strncmp(line, "swipe ", 6) == 0;
}

/* Calls fn with each line of the device file, its line end cut; -1 when the file cannot be read. */
static int for_each_line(const char *path, void (*fn)(void *ctx, char *line), void *ctx)
{
	FILE *f = fopen(path, "r");
	char line[4096];
	if (!f)
		return -1;
	while (fgets(line, sizeof line, f)) {
		line[strcspn(line, "\r\n")] = '\0';
		fn(ctx, line);
	}
	fclose(f);
	return 0;
}

static void read_info_line(void *ctx, char *line)
{
	device_info *info = ctx;
	char *value = strchr(line, '=');
	if (!value || is_input_line(line))
		return;
	*value++ = '\0';
	if (strcmp(line, "vendor") == 0)
		info->vendor = (int)strtol(value, NULL, 16);
	else if (strcmp(line, "product") == 0)
		info->product = (int)strtol(value, NULL, 16);
	else if (strcmp(line, "width") == 0)
		info->width = atoi(value);
	else if (strcmp(line, "height") == 0)
		info->height = atoi(value);
	else if (strcmp(line, "depth") == 0)
		info->depth = atoi(value);
	else if (strcmp(line, "model") == 0)
		snprintf(info->model, sizeof info->model, "%s", value);
	else if (strcmp(line, "manufacturer") == 0)
		snprintf(info->manufacturer, sizeof info->manufacturer, "%s", value);
	else if (strcmp(line, "serial") == 0)
		snprintf(info->serial, sizeof info->serial, "%s", value);
	else if (strcmp(line, "uuid") == 0)
		snprintf(info->uuid, sizeof info->uuid, "%s", value);
}

static int read_info(const char *path, device_info *info)
{
	memset(info, 0, sizeof *info);
	return for_each_line(path, read_info_line, info);
}

static jfieldID field(JNIEnv *env, jobject o, const char *name, const char *sig)
{
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, sig);
}

/* The state of an open device; throws IOException and gives NULL when the device is not open. */
static sim_device *opened(JNIEnv *env, jobject self)
{
	sim_device *d = (sim_device *)(intptr_t)(*env)->GetLongField(env, self, field(env, self, "ptr", "J"));
	if (!d)
		throw_io(env, "The device is not open.");
	return d;
}

static jobject table_get(JNIEnv *env, jobject *table, jint index)
{
	return index >= 0 && index < TABLE_SIZE && table[index] ? (*env)->NewLocalRef(env, table[index]) : NULL;
}

static void table_put(JNIEnv *env, jobject *table, jint index, jobject value)
{
	if (index < 0 || index >= TABLE_SIZE) {
		throw_io(env, "Index out of range.");
		return;
	}
	if (table[index])
		(*env)->DeleteGlobalRef(env, table[index]);
	table[index] = value ? (*env)->NewGlobalRef(env, value) : NULL;
}

static void table_clear(JNIEnv *env, jobject *table)
{
	for (int i = 0; i < TABLE_SIZE; i++)
		table_put(env, table, i, NULL);
}

static jobjectArray table_array(JNIEnv *env, jobject *table)
{
	jobjectArray array;
	int n = 0;
	for (int i = 0; i < TABLE_SIZE; i++)
		n += table[i] != NULL;
	array = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, PKG "Region"), NULL);
	for (int i = 0, j = 0; i < TABLE_SIZE; i++)
		if (table[i])
			(*env)->SetObjectArrayElement(env, array, j++, table[i]);
	return array;
}

static jbyteArray to_array(JNIEnv *env, const void *bytes, jsize len)
{
	jbyteArray array = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, array, 0, len, bytes);
	return array;
}

static void set_pixel(sim_device *d, int x, int y, uint32_t argb)
{
	if (x >= 0 && y >= 0 && x < d->info.width && y < d->info.height)
		d->display[y * d->info.width + x] = argb;
}

static void fill(sim_device *d, int x, int y, int width, int height, uint32_t argb)
{
	for (int i = x; i < x + width; i++)
		for (int j = y; j < y + height; j++)
			set_pixel(d, i, j, argb);
}

/* ---------------------------------------------------------------- DeviceManager */

static void notify(JNIEnv *env, jmethodID push, int type, const char *path)
{
	(*env)->CallStaticVoidMethod(env, manager, push, type, (*env)->NewStringUTF(env, path));
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}

static int contains(char **paths, int n, const char *path)
{
	for (int i = 0; i < n; i++)
		if (strcmp(paths[i], path) == 0)
			return 1;
	return 0;
}

/* Polls the device directory and tells DeviceManager of each file added (0) or removed (1). */
static void *watch_devices(void *unused)
{
	JNIEnv *env;
	jmethodID push;
	if ((*vm)->AttachCurrentThreadAsDaemon(vm, (void **)&env, NULL) != JNI_OK)
		return NULL;
	push = (*env)->GetStaticMethodID(env, manager, "pushDeviceNotification", "(ILjava/lang/String;)V");
	for (;;) {
		char **now;
		int n;
		usleep(200000);
		(*env)->PushLocalFrame(env, 64);
		n = list_devices(env, &now);
		for (int i = 0; i < known_count; i++)
			if (!contains(now, n, known[i]))
				notify(env, push, 1, known[i]);
		for (int i = 0; i < n; i++)
			if (!contains(known, known_count, now[i]))
				notify(env, push, 0, now[i]);
		free_list(known, known_count);
		known = now;
		known_count = n;
		(*env)->PopLocalFrame(env, NULL);
	}
	return NULL;
}

MANAGER_FN(void, init)
{
	pthread_t thread;
	(*env)->GetJavaVM(env, &vm);
	manager = (*env)->NewGlobalRef(env, cls);
	known_count = list_devices(env, &known);
	if (pthread_create(&thread, NULL, watch_devices, NULL) == 0)
		pthread_detach(thread);
}

MANAGER_FN(jobjectArray, getAttachedDevices)
{
	char **paths;
	int n = list_devices(env, &paths);
	jclass device = (*env)->FindClass(env, PKG "Device");
	jobjectArray array = (*env)->NewObjectArray(env, n, device, NULL);
	for (int i = 0; i < n; i++) {
		device_info info;
		read_info(paths[i], &info);
		jobject o = new_object(env, PKG "Device", "(Ljava/lang/String;IILjava/lang/String;Ljava/lang/String;)V",
				(*env)->NewStringUTF(env, paths[i]), info.product, info.vendor,
				(*env)->NewStringUTF(env, info.model), (*env)->NewStringUTF(env, info.manufacturer));
		(*env)->SetObjectArrayElement(env, array, i, o);
		(*env)->DeleteLocalRef(env, o);
	}
	free_list(paths, n);
	return array;
}

MANAGER_FN(jstring, getLibraryVersion)
{
	char version[32];
	snprintf(version, sizeof version, "%d.%d.%d", VERSION_MAJOR, VERSION_MINOR, VERSION_RELEASE);
	return (*env)->NewStringUTF(env, version);
}

MANAGER_FN(jint, getLibraryVersionMajor) { return VERSION_MAJOR; }
MANAGER_FN(jint, getLibraryVersionMinor) { return VERSION_MINOR; }
MANAGER_FN(jint, getLibraryVersionRelease) { return VERSION_RELEASE; }

/* The compile time, in this machine's time zone, as "yyyy-MM-dd HH:mm:ssZ". */
MANAGER_FN(jstring, getLibraryBuildDateString)
{
	struct tm tm = { 0 };
	char date[64];
	strptime(__DATE__ " " __TIME__, "%b %d %Y %H:%M:%S", &tm);
	tm.tm_isdst = -1;
	mktime(&tm);
	strftime(date, sizeof date, "%Y-%m-%d %H:%M:%S%z", &tm);
	return (*env)->NewStringUTF(env, date);
}

/* ---------------------------------------------------------------- Device: state */

DEVICE_FN(void, open)
{
	jstring jpath = (*env)->GetObjectField(env, self, field(env, self, "path", "Ljava/lang/String;"));
	const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
	device_info info;
	sim_device *d;
	if (read_info(path, &info) != 0) {
		throw_io(env, "The device is not attached.");
		(*env)->ReleaseStringUTFChars(env, jpath, path);
		return;
	}
	for (d = devices; d && strcmp(d->path, path) != 0; d = d->next)
		;
	if (!d) {
		d = calloc(1, sizeof *d);
		d->path = strdup(path);
		d->info = info;
		for (int i = 0; i < 16 && sscanf(info.uuid + 2 * i, "%2hhx", &d->uuid[i]) == 1; i++)
			;
		d->display = malloc(sizeof(uint32_t) * info.width * info.height + 1);
		fill(d, 0, 0, info.width, info.height, 0xFFFFFFFF);
		d->next = devices;
		devices = d;
	}
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	(*env)->SetLongField(env, self, field(env, self, "ptr", "J"), (jlong)(intptr_t)d);
}

DEVICE_FN(void, close)
{
	if (opened(env, self))
		(*env)->SetLongField(env, self, field(env, self, "ptr", "J"), 0);
}

DEVICE_FN(jboolean, isOpen)
{
	return (*env)->GetLongField(env, self, field(env, self, "ptr", "J")) != 0;
}

DEVICE_FN(jbyteArray, getUuid)
{
	sim_device *d = opened(env, self);
	return d ? to_array(env, d->uuid, 16) : NULL;
}

DEVICE_FN(jstring, getSerialNumber)
{
	sim_device *d = opened(env, self);
	return d ? (*env)->NewStringUTF(env, d->info.serial) : NULL;
}

DEVICE_FN(void, setSerialNumber, jstring sn)
{
	sim_device *d = opened(env, self);
	const char *chars;
	if (!d)
		return;
	chars = (*env)->GetStringUTFChars(env, sn, NULL);
	snprintf(d->info.serial, sizeof d->info.serial, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, sn, chars);
}

DEVICE_FN(jobject, getCapabilities)
{
	sim_device *d = opened(env, self);
	int w, h;
	if (!d)
		return NULL;
	w = d->info.width;
	h = d->info.height;
	return new_object(env, PKG "Capabilities", "(IIIIIIIIIIIIIIIIIIIIIIIZIIIIII)V",
			0, 0, 0, 0, 0, d->info.depth, w, h, w, h, 0, w, 0, h, 0, 0, 0, 0, 0,
			0, 0, 0, 0, JNI_FALSE, 0, 0, 0, 0, 0, 0);
}

DEVICE_FN(jobject, getDisplayInfo)
{
	sim_device *d = opened(env, self);
	return d ? new_object(env, PKG "Display", "(III)V", d->info.width, d->info.height, d->info.depth) : NULL;
}

DEVICE_FN(jobject, getCoordinateRange)
{
	sim_device *d = opened(env, self);
	return d ? new_object(env, PKG "CoordinateRange", "(II)V", d->info.width, d->info.height) : NULL;
}

/* One int value kept as last set. */
#define INT_SETTER(setter, member) \
	DEVICE_FN(void, setter, jint value) { sim_device *d = opened(env, self); if (d) d->member = value; }
#define INT_PAIR(getter, setter, member) INT_SETTER(setter, member) \
	DEVICE_FN(jint, getter) { sim_device *d = opened(env, self); return d ? d->member : 0; }

INT_PAIR(getPowerState, setPowerState, power_state)
INT_PAIR(getResourceIndex, setResourceIndex, resource_index)
INT_PAIR(getRegionIndex, setRegionIndex, region_index)
INT_PAIR(getScreenIndex, setScreenIndex, screen_index)
INT_PAIR(getActiveScreen, setActiveScreen, active_screen)
INT_SETTER(setRunMode, run_mode)
INT_SETTER(setStartupMode, startup_mode)
INT_SETTER(setPrimaryRegion, primary_region)
INT_SETTER(setGENIIPID, genii_pid)

DEVICE_FN(void, setProscriptMode, jboolean mode)
{
	sim_device *d = opened(env, self);
	if (d)
		d->proscript_mode = mode;
}

DEVICE_FN(void, setEasyscriptMode, jboolean mode)
{
	sim_device *d = opened(env, self);
	if (d)
		d->easyscript_mode = mode;
}

/* One settings object kept as last set, or a new default. */
#define OBJECT_PAIR(getter, setter, slot) \
	DEVICE_FN(jobject, getter) \
	{ \
		sim_device *d = opened(env, self); \
		if (!d) \
			return NULL; \
		return d->objects[slot] ? (*env)->NewLocalRef(env, d->objects[slot]) \
				: new_object(env, OBJ_CLASSES[slot], "()V"); \
	} \
	DEVICE_FN(void, setter, jobject value) \
	{ \
		sim_device *d = opened(env, self); \
		if (d) \
			table_put(env, d->objects, slot, value); \
	}

OBJECT_PAIR(getDisplaySettings, setDisplaySettings, OBJ_DISPLAY_SETTINGS)
OBJECT_PAIR(getConfiguration, setDeviceConfiguration, OBJ_CONFIGURATION)
OBJECT_PAIR(getOutputConfiguration, setOutputConfiguration, OBJ_OUTPUT)
OBJECT_PAIR(getPeripheralConfiguration, setPeripheralConfiguration, OBJ_PERIPHERAL)
OBJECT_PAIR(getGeneralParameters, setGeneralParameters, OBJ_GENERAL)
OBJECT_PAIR(getPenParameters, setPenParameters, OBJ_PEN)
OBJECT_PAIR(getTouchParameters, setTouchParameters, OBJ_TOUCH)
OBJECT_PAIR(getFrequencyAmplitude, setFrequencyAmplitude, OBJ_FREQUENCY)

/* What only reports or starts a device action: a plain answer, or nothing to do. */
#define NEW_INSTANCE(getter, cls) \
	DEVICE_FN(jobject, getter) { return opened(env, self) ? new_object(env, PKG cls, "()V") : NULL; }
#define NOTHING_TO_DO(name, ...) DEVICE_FN(void, name, ##__VA_ARGS__) { opened(env, self); }

NEW_INSTANCE(getVersionInfo, "Version")
NEW_INSTANCE(getOperatingModes, "OperatingModes")
NEW_INSTANCE(getResourceInfo, "ResourceInfo")
NEW_INSTANCE(getResourceAvailability, "ResourceAvailability")
NEW_INSTANCE(getScreenRegionInfo, "ScreenRegionInfo")
NEW_INSTANCE(getDeviceStatus, "DeviceStatus")
NEW_INSTANCE(getCalibrationState, "CalibrationState")
NEW_INSTANCE(getGENIITuningStatus, "TuningStatus")
NOTHING_TO_DO(clearLastError)
NOTHING_TO_DO(calibrate)
NOTHING_TO_DO(cancelCalibration)
NOTHING_TO_DO(modifyScreen, jobject modify)
DEVICE_FN(void, GENIITune) {}
DEVICE_FN(void, GENIIAbortTune) {}

DEVICE_FN(jint, getContactCountMaximum)
{
	return opened(env, self) ? 1 : 0;
}

DEVICE_FN(jint, getGENIIConfiguration)
{
	opened(env, self);
	return 0;
}

DEVICE_FN(jstring, getDriverName)
{
	return opened(env, self) ? (*env)->NewStringUTF(env, DRIVER_NAME) : NULL;
}

DEVICE_FN(jbyteArray, getGENIIGuid)
{
	sim_device *d = opened(env, self);
	return d ? to_array(env, d->genii_guid, 16) : NULL;
}

DEVICE_FN(void, setGENIIGuid, jbyteArray guid)
{
	sim_device *d = opened(env, self);
	jsize len = guid ? (*env)->GetArrayLength(env, guid) : 0;
	if (d)
		(*env)->GetByteArrayRegion(env, guid, 0, len < 16 ? len : 16, (jbyte *)d->genii_guid);
}

DEVICE_FN(jbyteArray, getAsicRegister)
{
	sim_device *d = opened(env, self);
	return d ? to_array(env, d->asic, sizeof d->asic) : NULL;
}

DEVICE_FN(void, setAsicRegister, jbyte addr, jbyte data)
{
	sim_device *d = opened(env, self);
	if (d)
		d->asic[(unsigned char)addr] = (unsigned char)data;
}

DEVICE_FN(void, asicReset, jboolean reset)
{
	sim_device *d = opened(env, self);
	if (d && reset)
		memset(d->asic, 0, sizeof d->asic);
}

DEVICE_FN(jobject, getCalibrationData)
{
	sim_device *d = opened(env, self);
	if (!d)
		return NULL;
	return d->calibration ? new_object(env, PKG "CalibrationData", "(Ljava/lang/String;)V", d->calibration)
			: new_object(env, PKG "CalibrationData", "()V");
}

/* Kept as its JSON blob, so that a read gives a copy. */
DEVICE_FN(void, setCalibrationData, jobject data)
{
	sim_device *d = opened(env, self);
	jmethodID blob;
	if (!d)
		return;
	blob = (*env)->GetMethodID(env, (*env)->FindClass(env, PKG "CalibrationData"), "getJSONCalibrationBlob", "()Ljava/lang/String;");
	if (d->calibration)
		(*env)->DeleteGlobalRef(env, d->calibration);
	d->calibration = data ? (*env)->NewGlobalRef(env, (*env)->CallObjectMethod(env, data, blob)) : NULL;
}

DEVICE_FN(jbyteArray, getErrorCorrectionTable)
{
	sim_device *d = opened(env, self);
	return d ? to_array(env, d->ect, d->ect_len) : NULL;
}

DEVICE_FN(void, setErrorCorrectionTable, jbyteArray ect)
{
	sim_device *d = opened(env, self);
	if (!d)
		return;
	d->ect_len = (*env)->GetArrayLength(env, ect);
	d->ect = realloc(d->ect, d->ect_len + 1);
	(*env)->GetByteArrayRegion(env, ect, 0, d->ect_len, d->ect);
}

/* ---------------------------------------------------------------- Device: tables */

DEVICE_FN(void, setResourceImpl, jobject resource)
{
	sim_device *d = opened(env, self);
	jmethodID index;
	if (!d)
		return;
	index = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, resource), "getIndex", "()I");
	table_put(env, d->resources, (*env)->CallIntMethod(env, resource, index), resource);
}

DEVICE_FN(jobject, getResource)
{
	sim_device *d = opened(env, self);
	return d ? table_get(env, d->resources, d->resource_index) : NULL;
}

DEVICE_FN(void, deleteResource, jint index)
{
	sim_device *d = opened(env, self);
	if (d)
		table_put(env, d->resources, index, NULL);
}

DEVICE_FN(jobject, getDeviceRegion)
{
	sim_device *d = opened(env, self);
	return d ? table_get(env, d->regions, d->region_index) : NULL;
}

DEVICE_FN(void, setDeviceRegion, jobject region)
{
	sim_device *d = opened(env, self);
	if (d)
		table_put(env, d->regions, d->region_index, region);
}

DEVICE_FN(void, setRegion, jobject region)
{
	Java_com_garrafen_proscript_Device_setDeviceRegion(env, self, region);
}

DEVICE_FN(void, updateRegion, jobject region)
{
	Java_com_garrafen_proscript_Device_setDeviceRegion(env, self, region);
}

DEVICE_FN(void, deleteDeviceRegion, jint index)
{
	sim_device *d = opened(env, self);
	if (d)
		table_put(env, d->regions, index, NULL);
}

DEVICE_FN(void, deleteRegion, jint index)
{
	Java_com_garrafen_proscript_Device_deleteDeviceRegion(env, self, index);
}

DEVICE_FN(jobjectArray, getDeviceRegions)
{
	sim_device *d = opened(env, self);
	return d ? table_array(env, d->regions) : NULL;
}

DEVICE_FN(jobjectArray, getRegions)
{
	return Java_com_garrafen_proscript_Device_getDeviceRegions(env, self);
}

DEVICE_FN(jobjectArray, getDefaultRegions)
{
	return opened(env, self) ? (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, PKG "Region"), NULL) : NULL;
}

DEVICE_FN(void, restoreDefaultRegions)
{
	sim_device *d = opened(env, self);
	if (d)
		table_clear(env, d->regions);
}

DEVICE_FN(void, saveRegions, jboolean deleteExisting)
{
	sim_device *d = opened(env, self);
	if (d && deleteExisting)
		table_clear(env, d->regions);
}

DEVICE_FN(void, saveScreensRegions, jint mode)
{
	sim_device *d = opened(env, self);
	if (d && mode) {
		table_clear(env, d->regions);
		table_clear(env, d->screens);
	}
}

DEVICE_FN(jobject, getScreen)
{
	sim_device *d = opened(env, self);
	return d ? table_get(env, d->screens, d->screen_index) : NULL;
}

DEVICE_FN(void, setScreen, jobject screen)
{
	sim_device *d = opened(env, self);
	if (d)
		table_put(env, d->screens, d->screen_index, screen);
}

DEVICE_FN(void, deleteScreen, jint index)
{
	sim_device *d = opened(env, self);
	if (d)
		table_put(env, d->screens, index, NULL);
}

/* ---------------------------------------------------------------- Device: display */

/* Decodes a chunk as Device packs it: column by column, 24-bit RGB, 4-bit gray (low nibble first) or 1-bit (MSB first, set is black). */
DEVICE_FN(void, writeDisplayChunk, jobject chunk)
{
	sim_device *d = opened(env, self);
	int x, y, w, h, depth;
	jbyteArray array;
	jsize len;
	jbyte *data;
	if (!d)
		return;
	x = (*env)->GetIntField(env, chunk, field(env, chunk, "x", "I"));
	y = (*env)->GetIntField(env, chunk, field(env, chunk, "y", "I"));
	w = (*env)->GetIntField(env, chunk, field(env, chunk, "width", "I"));
	h = (*env)->GetIntField(env, chunk, field(env, chunk, "height", "I"));
	depth = (*env)->GetByteField(env, chunk, field(env, chunk, "depth", "B"));
	array = (*env)->GetObjectField(env, chunk, field(env, chunk, "data", "[B"));
	len = (*env)->GetArrayLength(env, array);
	data = (*env)->GetByteArrayElements(env, array, NULL);
	for (int i = 0; i < w * h; i++) {
		uint32_t argb;
		if (depth == 24 && 3 * i + 2 < len) {
			unsigned char *p = (unsigned char *)data + 3 * i;
			argb = 0xFF000000u | p[0] << 16 | p[1] << 8 | p[2];
		} else if (depth == 4 && i / 2 < len) {
			uint32_t gray = ((data[i / 2] >> (i % 2 ? 4 : 0)) & 0xF) * 17;
			argb = 0xFF000000u | gray << 16 | gray << 8 | gray;
		} else if (depth == 1 && i / 8 < len) {
			argb = (data[i / 8] >> (7 - i % 8)) & 1 ? 0xFF000000u : 0xFFFFFFFFu;
		} else
			break;
		set_pixel(d, x + i / h, y + i % h, argb);
	}
	(*env)->ReleaseByteArrayElements(env, array, data, JNI_ABORT);
}

/* The frame buffer's A,R,G,B bytes row by row from x, y, cut at the display's end. */
DEVICE_FN(jbyteArray, getDisplayBuffer, jint x, jint y, jint length)
{
	sim_device *d = opened(env, self);
	int start, count;
	unsigned char *bytes;
	jbyteArray array;
	if (!d)
		return NULL;
	start = y * d->info.width + x;
	count = d->info.width * d->info.height - start;
	if (count > length / 4)
		count = length / 4;
	if (count < 0)
		count = 0;
	bytes = malloc(4 * count + 1);
	for (int i = 0; i < count; i++) {
		uint32_t argb = d->display[start + i];
		bytes[4 * i] = argb >> 24;
		bytes[4 * i + 1] = argb >> 16;
		bytes[4 * i + 2] = argb >> 8;
		bytes[4 * i + 3] = argb;
	}
	array = to_array(env, bytes, 4 * count);
	free(bytes);
	return array;
}

DEVICE_FN(void, clearScreen)
{
	sim_device *d = opened(env, self);
	if (d)
		fill(d, 0, 0, d->info.width, d->info.height, 0xFFFFFFFF);
}

DEVICE_FN(jint, getTextWidth, jstring text)
{
	return 8 * (*env)->GetStringLength(env, text);
}

DEVICE_FN(jint, getTextHeight, jstring text)
{
	return 16;
}

/* Fills the text's box black, or white when erase; the alignment says where x is in the box. */
DEVICE_FN(void, drawText, jstring text, jint x, jint y, jint textOptions, jboolean erase)
{
	sim_device *d = (sim_device *)(intptr_t)(*env)->GetLongField(env, self, field(env, self, "ptr", "J"));
	int width = 8 * (*env)->GetStringLength(env, text);
	if (!d)
		return;
	if ((textOptions & 3) == 1)
		x -= width;
	else if ((textOptions & 3) == 2)
		x -= width / 2;
	fill(d, x, y, width, 16, erase ? 0xFFFFFFFF : 0xFF000000);
}

/* ---------------------------------------------------------------- Device: input */

DEVICE_FN(void, simulatePenInput, jint x, jint y, jint pressure, jboolean stylus)
{
	sim_device *d = opened(env, self);
	if (!d)
		return;
	d->pens = realloc(d->pens, (d->pen_count + 1) * sizeof *d->pens);
	d->pens[d->pen_count][0] = x;
	d->pens[d->pen_count][1] = y;
	d->pens[d->pen_count++][2] = pressure;
}

static void push_pen(JNIEnv *env, jobject self, sim_device *d, int x, int y, int pressure)
{
	jobject c = new_object(env, PKG "input/Coordinate", "(III)V", x, y, pressure);
	jmethodID push = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "pushCoordinateEvent",
			"(L" PKG "input/Coordinate;)V");
	d->button_down = pressure > 0;
	(*env)->CallVoidMethod(env, self, push, c);
	(*env)->DeleteLocalRef(env, c);
}

static void push_swipe(JNIEnv *env, jobject self, char *tracks)
{
	jstring t[3];
	jobject swipe;
	jmethodID push;
	for (int i = 0; i < 3; i++) {
		char *bar = tracks ? strchr(tracks, '|') : NULL;
		if (bar)
			*bar = '\0';
		t[i] = (*env)->NewStringUTF(env, tracks ? tracks : "");
		tracks = bar ? bar + 1 : NULL;
	}
	swipe = new_object(env, PKG "input/MagneticCardSwipe", "(Ljava/lang/String;ZLjava/lang/String;ZLjava/lang/String;Z)V",
			t[0], (*env)->GetStringLength(env, t[0]) > 0, t[1], (*env)->GetStringLength(env, t[1]) > 0,
			t[2], (*env)->GetStringLength(env, t[2]) > 0);
	push = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "pushMagneticCardSwipeEvent",
			"(L" PKG "input/MagneticCardSwipe;)V");
	(*env)->CallVoidMethod(env, self, push, swipe);
	for (int i = 0; i < 3; i++)
		(*env)->DeleteLocalRef(env, t[i]);
	(*env)->DeleteLocalRef(env, swipe);
}

typedef struct {
	JNIEnv *env;
	jobject self;
	sim_device *d;
	int line;
} input_context;

static void deliver_input_line(void *ctx, char *line)
{
	input_context *in = ctx;
	int x, y, pressure;
	if (!is_input_line(line) || in->line++ < in->d->delivered || (*in->env)->ExceptionCheck(in->env))
		return;
	in->d->delivered++;
	if (sscanf(line, "pen %d %d %d", &x, &y, &pressure) == 3)
		push_pen(in->env, in->self, in->d, x, y, pressure);
	else if (strncmp(line, "swipe ", 6) == 0)
		push_swipe(in->env, in->self, line + 6);
}

/* Delivers the device file's input lines not delivered before, then the queued pen inputs. */
DEVICE_FN(void, read)
{
	sim_device *d = opened(env, self);
	input_context in = { env, self, d, 0 };
	if (!d)
		return;
	for_each_line(d->path, deliver_input_line, &in);
	for (int i = 0; i < d->pen_count && !(*env)->ExceptionCheck(env); i++)
		push_pen(env, self, d, d->pens[i][0], d->pens[i][1], d->pens[i][2]);
	d->pen_count = 0;
}

DEVICE_FN(jboolean, isButtonDown)
{
	sim_device *d = (sim_device *)(intptr_t)(*env)->GetLongField(env, self, field(env, self, "ptr", "J"));
	return d && d->button_down;
}

/* ---------------------------------------------------------------- Device: firmware */

DEVICE_FN(void, setFirmwarePage, jobject page)
{
	sim_device *d = opened(env, self);
	jbyteArray data;
	jsize len;
	if (!d)
		return;
	data = (*env)->GetObjectField(env, page, field(env, page, "data", "[B"));
	len = (*env)->GetArrayLength(env, data);
	d->firmware_update = realloc(d->firmware_update, d->firmware_update_len + len + 1);
	(*env)->GetByteArrayRegion(env, data, 0, len, d->firmware_update + d->firmware_update_len);
	d->firmware_update_len += len;
}

/* The pages written since the last update become the device's firmware. */
DEVICE_FN(void, setFirmwareComplete)
{
	sim_device *d = opened(env, self);
	if (!d)
		return;
	free(d->firmware);
	d->firmware = d->firmware_update;
	d->firmware_len = d->firmware_update_len;
	d->firmware_update = NULL;
	d->firmware_update_len = 0;
}
