/*
 * Stand-in for libWalkenSDKJNI, the outside sign-in library that
 * com.zenravel.libwalkensdkandroid.NativeLib loads. The real library can't be
 * had here; this is not it. It only gives makeAuth a token of the same kind:
 * "walken-<count>-<checksum>" from the regular files in the CA certificate
 * directory (their count and an FNV-1a checksum of their bytes, read in name
 * order), or "" when the directory holds none or can't be read.
 */
#include <dirent.h>
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

static int by_name(const void *a, const void *b) {
  return strcmp(*(char *const *)a, *(char *const *)b);
}

/* Writes the token for dir into out; leaves out as it is when there is none. */
static void make_token(const char *dir, char *out, size_t size) {
  DIR *d = opendir(dir);
  if (d == NULL) return;
  char **names = NULL, path[4096];
  size_t count = 0;
  struct dirent *e;
  struct stat st;
  while ((e = readdir(d)) != NULL) {
    snprintf(path, sizeof path, "%s/%s", dir, e->d_name);
    if (stat(path, &st) != 0 || !S_ISREG(st.st_mode)) continue;
    names = realloc(names, (count + 1) * sizeof *names);
    names[count++] = strdup(e->d_name);
  }
  closedir(d);
  qsort(names, count, sizeof *names, by_name);

  uint32_t sum = 2166136261u;
  int ok = count > 0;
  for (size_t i = 0; i < count; i++) {
    snprintf(path, sizeof path, "%s/%s", dir, names[i]);
    FILE *f = ok ? fopen(path, "rb") : NULL;
    if (f == NULL) {
      ok = 0;
    } else {
      int c;
      while ((c = fgetc(f)) != EOF) sum = (sum ^ (uint8_t)c) * 16777619u;
      ok = !ferror(f);
      fclose(f);
    }
    free(names[i]);
  }
  free(names);
  if (ok) snprintf(out, size, "walken-%zu-%08x", count, sum);
}

JNIEXPORT jstring JNICALL
Java_com_zenravel_libwalkensdkandroid_NativeLib_makeAuth(JNIEnv *env, jobject self, jstring caCertDir) {
  const char *dir = (*env)->GetStringUTFChars(env, caCertDir, NULL);
  char token[64] = "";
  make_token(dir, token, sizeof token);
  (*env)->ReleaseStringUTFChars(env, caCertDir, dir);
  return (*env)->NewStringUTF(env, token);
}
