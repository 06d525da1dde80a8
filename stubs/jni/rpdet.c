/*
 * Stand-in for librpdet.so, the charset detector of the app's native engine (not rebuilt here):
 * PlayerFFMpeg._detectCharset, handing the detection to Debian's uchardet.
 */
#include <jni.h>
#include <stdio.h>
#include <strings.h>
#include <uchardet/uchardet.h>

/* "" for a file that can't be read, an empty file, ASCII or UTF-8; else the charset's name. */
JNIEXPORT jstring JNICALL Java_com_bradatro_player_PlayerFFMpeg__1detectCharset(JNIEnv *env, jclass cls, jstring jfilename)
{
	char charset[64] = "";
	const char *filename = (*env)->GetStringUTFChars(env, jfilename, NULL);
	FILE *file = fopen(filename, "rb");
	(*env)->ReleaseStringUTFChars(env, jfilename, filename);
	if (file != NULL) {
		uchardet_t detector = uchardet_new();
		char block[65536];
		size_t size;
		while ((size = fread(block, 1, sizeof(block), file)) > 0)
			uchardet_handle_data(detector, block, size);
		fclose(file);
		uchardet_data_end(detector);
		const char *name = uchardet_get_charset(detector);
		if (strcasecmp(name, "ASCII") != 0 && strcasecmp(name, "UTF-8") != 0)
			snprintf(charset, sizeof(charset), "%s", name);
		uchardet_delete(detector);
	}
	return (*env)->NewStringUTF(env, charset);
}
