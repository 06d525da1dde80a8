/*
 * Stand-in for libplayer.so, the app's native engine (not rebuilt here): PlayerFFMpeg's natives,
 * handing decoding to Debian's FFmpeg. One player at a time; frames go to the app's VideoOut and
 * samples to its AudioOut.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <sys/stat.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>
#include <libswresample/swresample.h>
#include <libavutil/imgutils.h>

typedef struct {
	int64_t start, end;
	char *text;
} Cue;

static JavaVM *vm;
static pthread_mutex_t cueLock = PTHREAD_MUTEX_INITIALIZER;
static Cue *cues;
static int cueCount;

static struct {
	char filename[4096];
	int threadCount, surfaceWidth, surfaceHeight;
	volatile int audioChannel;
	jobject videoOut, audioOut;
	jmethodID videoOpen, videoPlay, videoClose, audioOpen, audioPlay, audioClose;
	AVFormatContext *format;
	AVCodecContext *video, *audio;
	int videoStream, audioStream;
	pthread_t thread;
	int started;
	volatile int stop, pause, end;
	volatile int64_t seekMsec, positionMsec;
} p;

jint JNI_OnLoad(JavaVM *javaVM, void *reserved)
{
	vm = javaVM;
	return JNI_VERSION_1_6;
}

static char *getString(JNIEnv *env, jstring s, char *out, size_t size)
{
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(out, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return out;
}

static int64_t nowMsec(void)
{
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return (int64_t)t.tv_sec * 1000 + t.tv_nsec / 1000000;
}

static AVCodecContext *openDecoder(AVFormatContext *format, int stream, int threadCount)
{
	if (stream < 0)
		return NULL;
	AVCodecParameters *par = format->streams[stream]->codecpar;
	const AVCodec *codec = avcodec_find_decoder(par->codec_id);
	AVCodecContext *context = codec ? avcodec_alloc_context3(codec) : NULL;
	if (context == NULL)
		return NULL;
	avcodec_parameters_to_context(context, par);
	context->thread_count = threadCount;
	if (avcodec_open2(context, codec, NULL) < 0)
		avcodec_free_context(&context);
	return context;
}

static int64_t frameMsec(AVFormatContext *format, int stream, AVFrame *frame)
{
	AVStream *s = format->streams[stream];
	int64_t pts = frame->best_effort_timestamp;
	if (pts == AV_NOPTS_VALUE)
		return 0;
	if (s->start_time != AV_NOPTS_VALUE)
		pts -= s->start_time;
	return av_rescale_q(pts, s->time_base, (AVRational){1, 1000});
}

/* Decodes the first frame of stream at or after msec; 0, or -1 when there is none. */
static int decodeFrameAt(AVFormatContext *format, AVCodecContext *decoder, int stream, int64_t msec, AVFrame *frame)
{
	AVPacket *packet = av_packet_alloc();
	int found = -1, flushing = 0;
	av_seek_frame(format, -1, msec * 1000, AVSEEK_FLAG_BACKWARD);
	avcodec_flush_buffers(decoder);
	while (found == -1) {
		if (!flushing) {
			if (av_read_frame(format, packet) < 0) {
				flushing = 1;
				avcodec_send_packet(decoder, NULL);
			} else {
				if (packet->stream_index == stream)
					avcodec_send_packet(decoder, packet);
				av_packet_unref(packet);
			}
		}
		while (avcodec_receive_frame(decoder, frame) == 0) {
			if (frameMsec(format, stream, frame) >= msec) {
				found = 0;
				break;
			}
		}
		if (found == -1 && flushing)
			break;
	}
	av_packet_free(&packet);
	return found;
}

JNIEXPORT jint JNICALL Java_com_bradatro_player_PlayerFFMpeg__1init(JNIEnv *env, jclass cls)
{
	return avformat_network_init() == 0 ? 0 : -1;
}

/* Writes outFilename.rgb (RGB_565 at the video's size) and outFilename.info. */
JNIEXPORT jint JNICALL Java_com_bradatro_player_PlayerFFMpeg__1thumbnail(JNIEnv *env, jclass cls,
		jstring jin, jstring jout, jint msec)
{
	char in[4096], out[4096], name[4200];
	getString(env, jin, in, sizeof(in));
	getString(env, jout, out, sizeof(out));
	AVFormatContext *format = NULL;
	if (avformat_open_input(&format, in, NULL, NULL) < 0)
		return -1;
	int ret = -1;
	int stream = avformat_find_stream_info(format, NULL) < 0 ? -1
			: av_find_best_stream(format, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0);
	AVCodecContext *decoder = openDecoder(format, stream, 1);
	AVFrame *frame = av_frame_alloc();
	if (decoder != NULL && (decodeFrameAt(format, decoder, stream, msec, frame) == 0
			|| decodeFrameAt(format, decoder, stream, 0, frame) == 0)) {
		int w = frame->width, h = frame->height;
		uint8_t *pixels = malloc((size_t)w * h * 2);
		uint8_t *dst[4] = {pixels};
		int dstLinesize[4] = {w * 2};
		struct SwsContext *sws = sws_getContext(w, h, frame->format, w, h, AV_PIX_FMT_RGB565LE, SWS_BILINEAR, NULL, NULL, NULL);
		sws_scale(sws, (const uint8_t *const *)frame->data, frame->linesize, 0, h, dst, dstLinesize);
		sws_freeContext(sws);
		snprintf(name, sizeof(name), "%s.rgb", out);
		FILE *file = fopen(name, "wb");
		if (file != NULL) {
			fwrite(pixels, 1, (size_t)w * h * 2, file);
			fclose(file);
		}
		free(pixels);
		struct stat st;
		int64_t filesize = stat(in, &st) == 0 ? st.st_size : 0;
		int64_t duration = format->duration == AV_NOPTS_VALUE ? 0 : format->duration / AV_TIME_BASE;
		snprintf(name, sizeof(name), "%s.info", out);
		file = fopen(name, "wb");
		if (file != NULL) {
			fprintf(file, "video_width=%d\r\nvideo_height=%d\r\nduration=%lld\r\nfilesize=%lld\r\n",
					w, h, (long long)duration, (long long)filesize);
			fclose(file);
			ret = 0;
		}
	}
	av_frame_free(&frame);
	avcodec_free_context(&decoder);
	avformat_close_input(&format);
	return ret;
}

/* Replaces the current cues with list (NULL and 0 clear them). */
static void setCues(Cue *list, int count)
{
	pthread_mutex_lock(&cueLock);
	for (int i = 0; i < cueCount; i++)
		free(cues[i].text);
	free(cues);
	cues = list;
	cueCount = count;
	pthread_mutex_unlock(&cueLock);
}

/* "h:mm:ss,mmm" (.srt) or "h:mm:ss.cc" (.ssa/.ass) in msec, or -1. */
static int64_t parseTime(const char *s)
{
	int h, m, sec, fraction, digits = 0;
	char sep;
	if (sscanf(s, " %d:%d:%d%c%n", &h, &m, &sec, &sep, &digits) < 4 || (sep != ',' && sep != '.'))
		return -1;
	const char *f = s + digits;
	int n = 0;
	if (sscanf(f, "%d%n", &fraction, &n) < 1)
		return -1;
	while (n < 3) {
		fraction *= 10;
		n++;
	}
	while (n-- > 3)
		fraction /= 10;
	return ((int64_t)h * 3600 + m * 60 + sec) * 1000 + fraction;
}

/* Copies text without {...} override tags or <...> markup, turning \N and \n into new lines. */
static char *cleanText(const char *text, size_t size)
{
	char *out = malloc(size + 1), *o = out;
	for (size_t i = 0; i < size; i++) {
		char c = text[i];
		const char *close = c == '{' ? memchr(text + i, '}', size - i) : c == '<' ? memchr(text + i, '>', size - i) : NULL;
		if (close != NULL)
			i = close - text;
		else if (c == '\\' && i + 1 < size && (text[i + 1] == 'N' || text[i + 1] == 'n')) {
			*o++ = '\n';
			i++;
		} else if (c != '\r')
			*o++ = c;
	}
	while (o > out && o[-1] == '\n')
		o--;
	*o = 0;
	return out;
}

static void addCue(Cue **list, int *count, int64_t start, int64_t end, const char *text, size_t size)
{
	*list = realloc(*list, sizeof(Cue) * (*count + 1));
	(*list)[*count] = (Cue){start, end, cleanText(text, size)};
	(*count)++;
}

/* Reads .srt, or .ssa/.ass (told by its Dialogue lines), into the current cues. */
JNIEXPORT jint JNICALL Java_com_bradatro_player_PlayerFFMpeg__1loadSubtitle(JNIEnv *env, jclass cls, jstring jfilename)
{
	char filename[4096];
	getString(env, jfilename, filename, sizeof(filename));
	FILE *file = filename[0] ? fopen(filename, "rb") : NULL;
	if (file == NULL)
		return -1;
	fseek(file, 0, SEEK_END);
	long size = ftell(file);
	fseek(file, 0, SEEK_SET);
	char *content = malloc(size + 1);
	size = fread(content, 1, size, file);
	content[size] = 0;
	fclose(file);

	Cue *list = NULL;
	int count = 0;
	int ass = strstr(content, "Dialogue:") != NULL;
	char *line = content;
	while (line != NULL && *line) {
		char *next = strchr(line, '\n');
		if (ass && strncmp(line, "Dialogue:", 9) == 0) {
			/* Dialogue: Layer,Start,End,Style,Name,MarginL,MarginR,MarginV,Effect,Text */
			char *field[10] = {line + 9};
			for (int i = 1; i < 10 && field[i - 1]; i++) {
				field[i] = strchr(field[i - 1], ',');
				if (field[i])
					field[i]++;
			}
			if (field[9] != NULL) {
				size_t textSize = next ? (size_t)(next - field[9]) : strlen(field[9]);
				int64_t start = parseTime(field[1]), end = parseTime(field[2]);
				if (start >= 0 && end >= 0)
					addCue(&list, &count, start, end, field[9], textSize);
			}
		} else if (!ass && strstr(line, "-->") != NULL && (!next || strstr(line, "-->") < next)) {
			int64_t start = parseTime(line), end = parseTime(strstr(line, "-->") + 3);
			/* the text runs to the first blank line */
			char *text = next ? next + 1 : line + strlen(line), *stop = text;
			while (*stop && *stop != '\n' && strncmp(stop, "\r\n", 2) != 0) {
				char *eol = strchr(stop, '\n');
				stop = eol ? eol + 1 : stop + strlen(stop);
			}
			if (start >= 0 && end >= 0)
				addCue(&list, &count, start, end, text, stop - text);
			line = stop;
			continue;
		}
		line = next ? next + 1 : NULL;
	}
	free(content);
	if (count == 0)
		return -1;
	setCues(list, count);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_bradatro_player_PlayerFFMpeg__1open(JNIEnv *env, jobject thiz)
{
	memset(&p, 0, sizeof(p));
	p.seekMsec = -1;
	setCues(NULL, 0);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_bradatro_player_PlayerFFMpeg__1setFilename(JNIEnv *env, jobject thiz, jstring jfilename)
{
	getString(env, jfilename, p.filename, sizeof(p.filename));
	return 0;
}

JNIEXPORT jint JNICALL Java_com_bradatro_player_PlayerFFMpeg__1setThreadCount(JNIEnv *env, jobject thiz, jint threadCount)
{
	p.threadCount = threadCount;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_bradatro_player_PlayerFFMpeg__1surfaceCreated(JNIEnv *env, jobject thiz,
		jobject surface, jobject videoOut, jint width, jint height)
{
	jclass cls = (*env)->GetObjectClass(env, videoOut);
	p.videoOpen = (*env)->GetMethodID(env, cls, "open", "(II)V");
	p.videoPlay = (*env)->GetMethodID(env, cls, "play", "([BI[BIII)V");
	p.videoClose = (*env)->GetMethodID(env, cls, "close", "()V");
	p.videoOut = (*env)->NewGlobalRef(env, videoOut);
	p.surfaceWidth = width;
	p.surfaceHeight = height;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_bradatro_player_PlayerFFMpeg__1audioCreated(JNIEnv *env, jobject thiz, jobject audioOut)
{
	jclass cls = (*env)->GetObjectClass(env, audioOut);
	p.audioOpen = (*env)->GetMethodID(env, cls, "open", "(III)V");
	p.audioPlay = (*env)->GetMethodID(env, cls, "play", "([BI)V");
	p.audioClose = (*env)->GetMethodID(env, cls, "close", "()V");
	p.audioOut = (*env)->NewGlobalRef(env, audioOut);
	return 0;
}

static void releaseOut(JNIEnv *env, jobject *out, jmethodID close)
{
	if (*out != NULL) {
		(*env)->CallVoidMethod(env, *out, close);
		(*env)->DeleteGlobalRef(env, *out);
		*out = NULL;
	}
}

JNIEXPORT jint JNICALL Java_com_bradatro_player_PlayerFFMpeg__1surfaceDestroyed(JNIEnv *env, jobject thiz, jobject surface, jobject videoOut)
{
	releaseOut(env, &p.videoOut, p.videoClose);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_bradatro_player_PlayerFFMpeg__1audioDestroyed(JNIEnv *env, jobject thiz, jobject audioOut)
{
	releaseOut(env, &p.audioOut, p.audioClose);
	return 0;
}

/* Waits until msec - lead is due on the clock whose zero is *base; -1 when stopped or seeking. */
static int waitFor(int64_t *base, int64_t msec, int lead)
{
	for (;;) {
		if (p.stop || p.seekMsec >= 0)
			return -1;
		if (p.pause) {
			int64_t pausedAt = nowMsec();
			while (p.pause && !p.stop && p.seekMsec < 0)
				usleep(5000);
			*base += nowMsec() - pausedAt;
			continue;
		}
		int64_t wait = msec - lead - (nowMsec() - *base);
		if (wait <= 0)
			return 0;
		usleep(wait > 10 ? 10000 : wait * 1000);
	}
}

/* Reports and clears what the Java method just called threw, so the thread goes on. */
static void clearException(JNIEnv *env)
{
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}

typedef struct {
	JNIEnv *env;
	int64_t base, skipUntil;
	/* video: the surface's frame and the picture's place in it */
	int width, height, pictureWidth, pictureHeight, posX, posY;
	uint8_t *pixels;
	jbyteArray jpixels;
	struct SwsContext *sws;
	/* audio */
	SwrContext *swr;
	uint8_t *samples;
	int samplesSize;
} Output;

static void showVideo(Output *o, AVFrame *frame)
{
	JNIEnv *env = o->env;
	int64_t msec = frameMsec(p.format, p.videoStream, frame);
	if (msec < o->skipUntil || waitFor(&o->base, msec, 0) < 0)
		return;
	if (o->pixels == NULL) {
		o->width = p.surfaceWidth > 0 && p.surfaceHeight > 0 ? p.surfaceWidth : frame->width;
		o->height = p.surfaceWidth > 0 && p.surfaceHeight > 0 ? p.surfaceHeight : frame->height;
		/* fit the picture with its aspect kept, centred on black */
		if ((int64_t)frame->width * o->height > (int64_t)frame->height * o->width) {
			o->pictureWidth = o->width;
			o->pictureHeight = (int)((int64_t)frame->height * o->width / frame->width);
		} else {
			o->pictureHeight = o->height;
			o->pictureWidth = (int)((int64_t)frame->width * o->height / frame->height);
		}
		o->posX = (o->width - o->pictureWidth) / 2;
		o->posY = (o->height - o->pictureHeight) / 2;
		o->pixels = calloc((size_t)o->width * o->height, 2);
		o->jpixels = (*env)->NewGlobalRef(env, (*env)->NewByteArray(env, o->width * o->height * 2));
		if (p.videoOut != NULL) {
			(*env)->CallVoidMethod(env, p.videoOut, p.videoOpen, o->width, o->height);
			clearException(env);
		}
	}
	o->sws = sws_getCachedContext(o->sws, frame->width, frame->height, frame->format,
			o->pictureWidth, o->pictureHeight, AV_PIX_FMT_RGB565LE, SWS_BILINEAR, NULL, NULL, NULL);
	uint8_t *dst[4] = {o->pixels + ((size_t)o->posY * o->width + o->posX) * 2};
	int dstLinesize[4] = {o->width * 2};
	sws_scale(o->sws, (const uint8_t *const *)frame->data, frame->linesize, 0, frame->height, dst, dstLinesize);
	int size = o->width * o->height * 2;
	(*env)->SetByteArrayRegion(env, o->jpixels, 0, size, (jbyte *)o->pixels);

	pthread_mutex_lock(&cueLock);
	const char *text = "";
	for (int i = 0; i < cueCount; i++)
		if (cues[i].start <= msec && msec < cues[i].end)
			text = cues[i].text;
	int textSize = strlen(text);
	jbyteArray jtext = (*env)->NewByteArray(env, textSize);
	(*env)->SetByteArrayRegion(env, jtext, 0, textSize, (const jbyte *)text);
	pthread_mutex_unlock(&cueLock);

	if (p.videoOut != NULL) {
		(*env)->CallVoidMethod(env, p.videoOut, p.videoPlay, o->jpixels, size, jtext, textSize, o->posX, o->posY);
		clearException(env);
	}
	(*env)->DeleteLocalRef(env, jtext);
	p.positionMsec = msec;
}

static void playAudio(Output *o, AVFrame *frame)
{
	JNIEnv *env = o->env;
	int64_t msec = frameMsec(p.format, p.audioStream, frame);
	if (msec < o->skipUntil || waitFor(&o->base, msec, 200) < 0)
		return;
	AVCodecContext *audio = p.audio;
	if (o->swr == NULL) {
		AVChannelLayout stereo = AV_CHANNEL_LAYOUT_STEREO;
		if (audio->ch_layout.order == AV_CHANNEL_ORDER_UNSPEC)
			av_channel_layout_default(&audio->ch_layout, audio->ch_layout.nb_channels);
		swr_alloc_set_opts2(&o->swr, &stereo, AV_SAMPLE_FMT_S16, audio->sample_rate,
				&audio->ch_layout, audio->sample_fmt, audio->sample_rate, 0, NULL);
		swr_init(o->swr);
		if (p.audioOut != NULL) {
			(*env)->CallVoidMethod(env, p.audioOut, p.audioOpen, audio->sample_rate, 2, audio->sample_rate * 2);
			clearException(env);
		}
	}
	int count = swr_get_out_samples(o->swr, frame->nb_samples);
	if (count * 4 > o->samplesSize) {
		o->samplesSize = count * 4;
		o->samples = realloc(o->samples, o->samplesSize);
	}
	count = swr_convert(o->swr, &o->samples, count, (const uint8_t **)frame->extended_data, frame->nb_samples);
	if (count <= 0)
		return;
	int16_t *s = (int16_t *)o->samples;
	for (int i = 0; i < count; i++) {
		if (p.audioChannel == 1)
			s[2 * i + 1] = s[2 * i];
		else if (p.audioChannel == 2)
			s[2 * i] = s[2 * i + 1];
	}
	jbyteArray jsamples = (*env)->NewByteArray(env, count * 4);
	(*env)->SetByteArrayRegion(env, jsamples, 0, count * 4, (jbyte *)o->samples);
	if (p.audioOut != NULL) {
		(*env)->CallVoidMethod(env, p.audioOut, p.audioPlay, jsamples, count * 4);
		clearException(env);
	}
	(*env)->DeleteLocalRef(env, jsamples);
}

static void decode(Output *o, AVCodecContext *decoder, AVPacket *packet, AVFrame *frame)
{
	if (decoder == NULL || avcodec_send_packet(decoder, packet) < 0)
		return;
	while (avcodec_receive_frame(decoder, frame) == 0) {
		if (decoder == p.video)
			showVideo(o, frame);
		else
			playAudio(o, frame);
	}
}

static void *playThread(void *arg)
{
	Output o = {0};
	(*vm)->AttachCurrentThread(vm, (void **)&o.env, NULL);
	AVPacket *packet = av_packet_alloc();
	AVFrame *frame = av_frame_alloc();
	o.base = nowMsec();
	while (!p.stop) {
		if (p.seekMsec >= 0) {
			int64_t msec = p.seekMsec;
			av_seek_frame(p.format, -1, msec * 1000, AVSEEK_FLAG_BACKWARD);
			if (p.video)
				avcodec_flush_buffers(p.video);
			if (p.audio)
				avcodec_flush_buffers(p.audio);
			o.base = nowMsec() - msec;
			o.skipUntil = msec;
			p.positionMsec = msec;
			p.end = 0;
			p.seekMsec = -1;
		}
		if (p.end || p.pause) {
			int64_t pausedAt = nowMsec();
			usleep(10000);
			o.base += nowMsec() - pausedAt;
			continue;
		}
		if (av_read_frame(p.format, packet) < 0) {
			decode(&o, p.video, NULL, frame);
			decode(&o, p.audio, NULL, frame);
			p.end = p.seekMsec < 0;
			continue;
		}
		if (packet->stream_index == p.videoStream)
			decode(&o, p.video, packet, frame);
		else if (packet->stream_index == p.audioStream)
			decode(&o, p.audio, packet, frame);
		av_packet_unref(packet);
	}
	av_packet_free(&packet);
	av_frame_free(&frame);
	sws_freeContext(o.sws);
	swr_free(&o.swr);
	free(o.pixels);
	free(o.samples);
	if (o.jpixels)
		(*o.env)->DeleteGlobalRef(o.env, o.jpixels);
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

static void closeMedia(void)
{
	avcodec_free_context(&p.video);
	avcodec_free_context(&p.audio);
	avformat_close_input(&p.format);
}

/* Opens the file or URL and plays it in a thread of its own; -1 when it can't be opened. */
JNIEXPORT jint JNICALL Java_com_bradatro_player_PlayerFFMpeg__1start(JNIEnv *env, jobject thiz)
{
	if (p.started || avformat_open_input(&p.format, p.filename, NULL, NULL) < 0)
		return -1;
	if (avformat_find_stream_info(p.format, NULL) >= 0) {
		p.videoStream = av_find_best_stream(p.format, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0);
		p.audioStream = av_find_best_stream(p.format, AVMEDIA_TYPE_AUDIO, -1, -1, NULL, 0);
		p.video = openDecoder(p.format, p.videoStream, p.threadCount);
		p.audio = openDecoder(p.format, p.audioStream, p.threadCount);
	}
	if (p.video == NULL && p.audio == NULL) {
		closeMedia();
		return -1;
	}
	p.stop = p.end = p.pause = 0;
	p.started = pthread_create(&p.thread, NULL, playThread, NULL) == 0;
	return p.started ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_bradatro_player_PlayerFFMpeg__1stop(JNIEnv *env, jobject thiz)
{
	if (p.started) {
		p.stop = 1;
		pthread_join(p.thread, NULL);
		p.started = 0;
	}
	closeMedia();
	return 0;
}

JNIEXPORT jint JNICALL Java_com_bradatro_player_PlayerFFMpeg__1close(JNIEnv *env, jobject thiz)
{
	Java_com_bradatro_player_PlayerFFMpeg__1stop(env, thiz);
	setCues(NULL, 0);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_bradatro_player_PlayerFFMpeg__1setFlagPause(JNIEnv *env, jobject thiz, jboolean flagPause)
{
	p.pause = flagPause;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_bradatro_player_PlayerFFMpeg__1seekTo(JNIEnv *env, jobject thiz, jint msec)
{
	p.seekMsec = msec < 0 ? 0 : msec;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_bradatro_player_PlayerFFMpeg__1getCurrentPosition(JNIEnv *env, jobject thiz)
{
	return (jint)p.positionMsec;
}

JNIEXPORT jint JNICALL Java_com_bradatro_player_PlayerFFMpeg__1getDuration(JNIEnv *env, jobject thiz)
{
	return p.format == NULL || p.format->duration == AV_NOPTS_VALUE ? 0 : (jint)(p.format->duration / 1000);
}

/* How much of the input has been read, 0 to 100. */
JNIEXPORT jint JNICALL Java_com_bradatro_player_PlayerFFMpeg__1getBufferPercentage(JNIEnv *env, jobject thiz)
{
	if (p.format == NULL || p.format->pb == NULL)
		return 0;
	int64_t size = avio_size(p.format->pb);
	if (p.end || size <= 0)
		return p.end ? 100 : 0;
	int64_t percent = avio_tell(p.format->pb) * 100 / size;
	return percent > 100 ? 100 : (jint)percent;
}

JNIEXPORT jboolean JNICALL Java_com_bradatro_player_PlayerFFMpeg__1isPlaying(JNIEnv *env, jobject thiz)
{
	return p.started && !p.pause && !p.end;
}

JNIEXPORT jint JNICALL Java_com_bradatro_player_PlayerFFMpeg__1setAudioChannel(JNIEnv *env, jobject thiz, jint audioChannel)
{
	p.audioChannel = audioChannel;
	return 0;
}
