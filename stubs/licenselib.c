/*
 * Stand-in for the licence library, which cannot be had here. It is not the library: it verifies
 * no signature and grants nothing. Every file on the licence search path (the directories in the
 * system property "license.path") is reported as not loaded, so every licence check refuses. The
 * device registry is kept in memory.
 */
#include <jni.h>
#include <dirent.h>
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define VERSION "1.0.0"
#define REFUSAL "License signature could not be verified."

#define LICENSE_FN(ret, name, ...) \
	JNIEXPORT ret JNICALL Java_com_garrafen_licenses_LicenseManager_##name(JNIEnv *env, jclass cls, ##__VA_ARGS__)

static char **uuids;
static int uuid_count;
static jint *pids;
static int pid_count;

static jstring get_property(JNIEnv *env, const char *key)
{
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	return (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, key));
}

static jobject new_list(JNIEnv *env)
{
	jclass list = (*env)->FindClass(env, "java/util/ArrayList");
	return (*env)->NewObject(env, list, (*env)->GetMethodID(env, list, "<init>", "()V"));
}

static void add(JNIEnv *env, jobject list, jobject element)
{
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, list), "add", "(Ljava/lang/Object;)Z");
	(*env)->CallBooleanMethod(env, list, m, element);
	(*env)->DeleteLocalRef(env, element);
}

/* Calls fn with each directory of the search path, split on the path separator. */
static void for_each_directory(JNIEnv *env, void (*fn)(JNIEnv *env, jobject list, const char *dir), jobject list)
{
	jstring path = get_property(env, "license.path"), separator = get_property(env, "path.separator");
	const char *chars, *sep;
	char *copy, *save, *dir;
	if (!path)
		return;
	chars = (*env)->GetStringUTFChars(env, path, NULL);
	sep = (*env)->GetStringUTFChars(env, separator, NULL);
	copy = strdup(chars);
	for (dir = strtok_r(copy, sep, &save); dir; dir = strtok_r(NULL, sep, &save))
		fn(env, list, dir);
	free(copy);
	(*env)->ReleaseStringUTFChars(env, separator, sep);
	(*env)->ReleaseStringUTFChars(env, path, chars);
}

static void add_directory(JNIEnv *env, jobject list, const char *dir)
{
	jclass file = (*env)->FindClass(env, "java/io/File");
	add(env, list, (*env)->NewObject(env, file, (*env)->GetMethodID(env, file, "<init>", "(Ljava/lang/String;)V"),
			(*env)->NewStringUTF(env, dir)));
}

/* Each regular file of the directory, refused. */
static void add_license_files(JNIEnv *env, jobject list, const char *dir)
{
	jclass license = (*env)->FindClass(env, "com/garrafen/licenses/LicenseFile");
	jmethodID init = (*env)->GetMethodID(env, license, "<init>", "(Ljava/lang/String;ZLjava/lang/String;Ljava/util/List;)V");
	DIR *d = opendir(dir);
	char *abs = realpath(dir, NULL), full[PATH_MAX];
	struct dirent *e;
	struct stat st;
	while (d && abs && (e = readdir(d)) != NULL) {
		snprintf(full, sizeof full, "%s/%s", abs, e->d_name);
		if (stat(full, &st) != 0 || !S_ISREG(st.st_mode))
			continue;
		add(env, list, (*env)->NewObject(env, license, init, (*env)->NewStringUTF(env, full), JNI_FALSE,
				(*env)->NewStringUTF(env, REFUSAL), new_list(env)));
	}
	if (d)
		closedir(d);
	free(abs);
}

LICENSE_FN(jobject, getLicenses)
{
	jobject list = new_list(env);
	for_each_directory(env, add_license_files, list);
	return list;
}

LICENSE_FN(jobject, getLicensePath)
{
	jobject list = new_list(env);
	for_each_directory(env, add_directory, list);
	return list;
}

LICENSE_FN(jstring, getVersion)
{
	return (*env)->NewStringUTF(env, VERSION);
}

LICENSE_FN(jstring, getBuildDate)
{
	return (*env)->NewStringUTF(env, __DATE__ " " __TIME__);
}

static int find_uuid(const char *uuid)
{
	for (int i = 0; i < uuid_count; i++)
		if (strcmp(uuids[i], uuid) == 0)
			return i;
	return -1;
}

static int find_pid(jint pid)
{
	for (int i = 0; i < pid_count; i++)
		if (pids[i] == pid)
			return i;
	return -1;
}

LICENSE_FN(void, addDeviceUuid, jstring uuid)
{
	const char *chars = (*env)->GetStringUTFChars(env, uuid, NULL);
	if (find_uuid(chars) < 0) {
		uuids = realloc(uuids, (uuid_count + 1) * sizeof *uuids);
		uuids[uuid_count++] = strdup(chars);
	}
	(*env)->ReleaseStringUTFChars(env, uuid, chars);
}

LICENSE_FN(void, removeDeviceUuid, jstring uuid)
{
	const char *chars = (*env)->GetStringUTFChars(env, uuid, NULL);
	int i = find_uuid(chars);
	if (i >= 0) {
		free(uuids[i]);
		uuids[i] = uuids[--uuid_count];
	}
	(*env)->ReleaseStringUTFChars(env, uuid, chars);
}

LICENSE_FN(jboolean, hasDevice, jstring uuid)
{
	const char *chars = (*env)->GetStringUTFChars(env, uuid, NULL);
	jboolean found = find_uuid(chars) >= 0;
	(*env)->ReleaseStringUTFChars(env, uuid, chars);
	return found;
}

LICENSE_FN(void, addDevicePid, jint pid)
{
	if (find_pid(pid) < 0) {
		pids = realloc(pids, (pid_count + 1) * sizeof *pids);
		pids[pid_count++] = pid;
	}
}

LICENSE_FN(void, removeDevicePid, jint pid)
{
	int i = find_pid(pid);
	if (i >= 0)
		pids[i] = pids[--pid_count];
}

LICENSE_FN(jboolean, hasModel, jint pid)
{
	return find_pid(pid) >= 0;
}

LICENSE_FN(void, removeAllDevices)
{
	while (uuid_count > 0)
		free(uuids[--uuid_count]);
	pid_count = 0;
}
