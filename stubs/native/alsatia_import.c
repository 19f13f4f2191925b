/*
 * Stand-in for the APK's import library, libalsatia_import.so: the JNI side of DiscImport. It
 * reads the ISO 9660 disc image through Debian's libarchive and writes the image's files, with
 * their folders, under the content root, reporting the bytes done to the listener.
 */
#include <archive.h>
#include <archive_entry.h>
#include <errno.h>
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>

/* Creates each missing folder of path, the last part included when it is a folder too. */
static void make_folders(char *path, int last) {
    for (char *p = path + 1; *p; p++) {
        if (*p == '/') {
            *p = 0;
            mkdir(path, 0755);
            *p = '/';
        }
    }
    if (last) mkdir(path, 0755);
}

/* Opens the image; NULL, with error filled, when it cannot be opened. */
static struct archive *open_image(const char *image, char *error, size_t size) {
    struct archive *disc = archive_read_new();
    archive_read_support_format_iso9660(disc);
    if (archive_read_open_filename(disc, image, 65536) == ARCHIVE_OK) return disc;
    snprintf(error, size, "Cannot open the disc image %s: %s", image, archive_error_string(disc));
    archive_read_free(disc);
    return NULL;
}

/* Writes the current entry's data to path; returns 0, or -1 with error filled. */
static int write_entry(struct archive *disc, const char *path, jlong *done, jlong total,
                       JNIEnv *env, jobject listener, jmethodID progress, const char *name,
                       char *error, size_t size) {
    FILE *out = fopen(path, "wb");
    if (!out) {
        snprintf(error, size, "Cannot write %s: %s", path, strerror(errno));
        return -1;
    }
    char buffer[65536];
    la_ssize_t read;
    while ((read = archive_read_data(disc, buffer, sizeof buffer)) > 0) {
        if (fwrite(buffer, 1, read, out) != (size_t) read) {
            snprintf(error, size, "Cannot write %s: %s", path, strerror(errno));
            fclose(out);
            return -1;
        }
        *done += read;
    }
    fclose(out);
    if (read < 0) {
        snprintf(error, size, "Cannot read the disc image: %s", archive_error_string(disc));
        return -1;
    }
    jstring what = (*env)->NewStringUTF(env, name);
    jboolean go = (*env)->CallBooleanMethod(env, listener, progress, *done, total, what);
    (*env)->DeleteLocalRef(env, what);
    if (!go) {
        snprintf(error, size, "cancelled");
        return -1;
    }
    return 0;
}

JNIEXPORT jboolean JNICALL
Java_dev_alsatia_DiscImport_nativeInstalled(JNIEnv *env, jclass type, jstring relative) {
    const char *path = (*env)->GetStringUTFChars(env, relative, NULL);
    struct stat info;
    jboolean found = stat(path, &info) == 0 && S_ISREG(info.st_mode);
    (*env)->ReleaseStringUTFChars(env, relative, path);
    return found;
}

JNIEXPORT jstring JNICALL
Java_dev_alsatia_DiscImport_nativeImport(JNIEnv *env, jclass type, jstring imagePath,
                                         jstring rootPath, jobject listener) {
    const char *image = (*env)->GetStringUTFChars(env, imagePath, NULL);
    const char *root = (*env)->GetStringUTFChars(env, rootPath, NULL);
    jmethodID progress = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, listener),
                                             "onProgress", "(JJLjava/lang/String;)Z");
    char error[1024] = "";
    struct archive_entry *entry;
    jlong total = 0, done = 0;

    /* The first pass adds up the sizes, so that progress has a total; the second writes. */
    for (int pass = 0; pass < 2 && !*error; pass++) {
        struct archive *disc = open_image(image, error, sizeof error);
        if (!disc) break;
        char path[4096];
        int status = ARCHIVE_EOF;
        while (!*error && (status = archive_read_next_header(disc, &entry)) == ARCHIVE_OK) {
            const char *name = archive_entry_pathname(entry);
            int folder = archive_entry_filetype(entry) == AE_IFDIR;
            if (pass == 0) {
                if (archive_entry_filetype(entry) == AE_IFREG) total += archive_entry_size(entry);
                continue;
            }
            snprintf(path, sizeof path, "%s/%s", root, name);
            make_folders(path, folder);
            if (!folder) {
                write_entry(disc, path, &done, total, env, listener, progress, name, error,
                            sizeof error);
            }
        }
        if (!*error && status != ARCHIVE_EOF) {
            snprintf(error, sizeof error, "Cannot read the disc image %s: %s", image,
                     archive_error_string(disc));
        }
        archive_read_free(disc);
    }
    (*env)->ReleaseStringUTFChars(env, imagePath, image);
    (*env)->ReleaseStringUTFChars(env, rootPath, root);
    return *error ? (*env)->NewStringUTF(env, error) : NULL;
}
