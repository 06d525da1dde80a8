/*
 * Stand-in for the web server of libplayer.so, the app's native engine (not rebuilt here):
 * WebServer's natives. It listens on 127.0.0.1 and answers GET <file>.ts?cmd=lft[&starttime=S]
 * with the file remuxed to MPEG-TS by Debian's FFmpeg.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <netinet/in.h>
#include <arpa/inet.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <libavformat/avformat.h>
#include <libavcodec/bsf.h>

typedef struct {
	int socket;
	pthread_t thread;
	int started;
} Server;

static Server *server;

JNIEXPORT jint JNICALL Java_com_bradatro_player_WebServer__1open(JNIEnv *env, jobject thiz)
{
	server = calloc(1, sizeof(Server));
	server->socket = -1;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_bradatro_player_WebServer__1bindSocket(JNIEnv *env, jobject thiz, jint port)
{
	int s = socket(AF_INET, SOCK_STREAM, 0);
	struct sockaddr_in address = {.sin_family = AF_INET, .sin_port = htons(port)};
	address.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
	int on = 1;
	setsockopt(s, SOL_SOCKET, SO_REUSEADDR, &on, sizeof(on));
	if (bind(s, (struct sockaddr *)&address, sizeof(address)) < 0 || listen(s, 8) < 0) {
		close(s);
		return -1;
	}
	server->socket = s;
	return 0;
}

static void answer(int client, const char *status)
{
	char head[256];
	int size = snprintf(head, sizeof(head), "HTTP/1.1 %s\r\nContent-Length: 0\r\nConnection: close\r\n\r\n", status);
	send(client, head, size, MSG_NOSIGNAL);
}

static int writeSocket(void *opaque, uint8_t *data, int size)
{
	return send(*(int *)opaque, data, size, MSG_NOSIGNAL) == size ? size : AVERROR(EPIPE);
}

/* Decodes %XX escapes in place. */
static void decodeUrl(char *s)
{
	char *o = s;
	for (; *s; s++) {
		unsigned int c;
		if (*s == '%' && sscanf(s + 1, "%2x", &c) == 1) {
			*o++ = c;
			s += 2;
		} else
			*o++ = *s;
	}
	*o = 0;
}

static int writePacket(AVFormatContext *out, AVPacket *packet, int index, AVRational timeBase)
{
	av_packet_rescale_ts(packet, timeBase, out->streams[index]->time_base);
	packet->stream_index = index;
	packet->pos = -1;
	return av_interleaved_write_frame(out, packet);
}

/* Sends filename as MPEG-TS, from starttime seconds. */
static void stream(int client, const char *filename, int starttime)
{
	AVFormatContext *in = NULL, *out = NULL;
	if (avformat_open_input(&in, filename, NULL, NULL) < 0 || avformat_find_stream_info(in, NULL) < 0) {
		avformat_close_input(&in);
		answer(client, "415 Unsupported Media Type");
		return;
	}
	avformat_alloc_output_context2(&out, NULL, "mpegts", NULL);
	int *map = calloc(in->nb_streams, sizeof(int));
	AVBSFContext **bsf = calloc(in->nb_streams, sizeof(AVBSFContext *));
	for (unsigned int i = 0; i < in->nb_streams; i++) {
		AVCodecParameters *par = in->streams[i]->codecpar;
		map[i] = -1;
		if (par->codec_type != AVMEDIA_TYPE_VIDEO && par->codec_type != AVMEDIA_TYPE_AUDIO)
			continue;
		AVStream *s = avformat_new_stream(out, NULL);
		avcodec_parameters_copy(s->codecpar, par);
		s->codecpar->codec_tag = 0;
		map[i] = s->index;
		/* a TS reader finds the video's headers only in the stream (the muxer converts H.264 and HEVC itself) */
		if (par->codec_type == AVMEDIA_TYPE_VIDEO && par->extradata_size > 0
				&& par->codec_id != AV_CODEC_ID_H264 && par->codec_id != AV_CODEC_ID_HEVC
				&& av_bsf_alloc(av_bsf_get_by_name("dump_extra"), &bsf[i]) == 0) {
			avcodec_parameters_copy(bsf[i]->par_in, par);
			bsf[i]->time_base_in = in->streams[i]->time_base;
			av_bsf_init(bsf[i]);
		}
	}
	const char *head = "HTTP/1.1 200 OK\r\nContent-Type: video/mp2t\r\nConnection: close\r\n\r\n";
	send(client, head, strlen(head), MSG_NOSIGNAL);
	int bufferSize = 188 * 64;
	out->pb = avio_alloc_context(av_malloc(bufferSize), bufferSize, 1, &client, NULL, writeSocket, NULL);
	if (starttime > 0)
		av_seek_frame(in, -1, (int64_t)starttime * AV_TIME_BASE, AVSEEK_FLAG_BACKWARD);
	if (avformat_write_header(out, NULL) >= 0) {
		AVPacket *packet = av_packet_alloc();
		while (av_read_frame(in, packet) >= 0) {
			int i = packet->stream_index, index = map[i], ret = 0;
			if (index >= 0 && bsf[i] != NULL) {
				av_bsf_send_packet(bsf[i], packet);
				while (ret >= 0 && av_bsf_receive_packet(bsf[i], packet) == 0)
					ret = writePacket(out, packet, index, in->streams[i]->time_base);
			} else if (index >= 0)
				ret = writePacket(out, packet, index, in->streams[i]->time_base);
			av_packet_unref(packet);
			if (ret < 0)
				break;
		}
		av_packet_free(&packet);
		av_write_trailer(out);
	}
	avio_flush(out->pb);
	av_freep(&out->pb->buffer);
	avio_context_free(&out->pb);
	avformat_free_context(out);
	for (unsigned int i = 0; i < in->nb_streams; i++)
		av_bsf_free(&bsf[i]);
	avformat_close_input(&in);
	free(bsf);
	free(map);
}

static void *serveClient(void *arg)
{
	int client = (int)(intptr_t)arg;
	char request[8192];
	int size = 0, n;
	while (size < (int)sizeof(request) - 1 && (n = recv(client, request + size, sizeof(request) - 1 - size, 0)) > 0) {
		size += n;
		request[size] = 0;
		if (strstr(request, "\r\n\r\n"))
			break;
	}
	request[size] = 0;
	char target[4096] = "";
	char *query = NULL, *ts = NULL;
	if (sscanf(request, "GET %4095s HTTP/", target) == 1) {
		query = strchr(target, '?');
		if (query)
			*query++ = 0;
		size_t length = strlen(target);
		ts = length > 3 && strcmp(target + length - 3, ".ts") == 0 ? target + length - 3 : NULL;
	}
	int lft = 0, starttime = 0;
	for (char *item = query ? strtok(query, "&") : NULL; item; item = strtok(NULL, "&")) {
		if (strcmp(item, "cmd=lft") == 0)
			lft = 1;
		else if (strncmp(item, "starttime=", 10) == 0)
			starttime = atoi(item + 10);
	}
	struct stat st;
	if (ts == NULL || !lft)
		answer(client, "400 Bad Request");
	else {
		*ts = 0;
		decodeUrl(target);
		if (stat(target, &st) != 0 || !S_ISREG(st.st_mode))
			answer(client, "404 Not Found");
		else
			stream(client, target, starttime);
	}
	close(client);
	return NULL;
}

static void *serve(void *arg)
{
	Server *s = arg;
	int client;
	while ((client = accept(s->socket, NULL, NULL)) >= 0) {
		pthread_t thread;
		if (pthread_create(&thread, NULL, serveClient, (void *)(intptr_t)client) == 0)
			pthread_detach(thread);
		else
			close(client);
	}
	return NULL;
}

JNIEXPORT jint JNICALL Java_com_bradatro_player_WebServer__1start(JNIEnv *env, jobject thiz)
{
	if (server->socket < 0 || pthread_create(&server->thread, NULL, serve, server) != 0)
		return -1;
	server->started = 1;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_bradatro_player_WebServer__1stop(JNIEnv *env, jobject thiz)
{
	if (server->socket >= 0) {
		shutdown(server->socket, SHUT_RDWR);
		close(server->socket);
	}
	if (server->started)
		pthread_join(server->thread, NULL);
	server->socket = -1;
	server->started = 0;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_bradatro_player_WebServer__1close(JNIEnv *env, jobject thiz)
{
	Java_com_bradatro_player_WebServer__1stop(env, thiz);
	free(server);
	server = NULL;
	return 0;
}
