/*
 * Stand-in for the app's native speex_jni library (com.galranex.speex.Speex), built on libspeex.
 * A .spx file is a run of records: a 4-byte little-endian length, then that many bytes of one
 * packet of narrowband Speex frames (8000 Hz, mono, quality 8, as encode.Speex writes them).
 * The PCM side is headerless 16-bit little-endian mono.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <speex/speex.h>

#define QUALITY 8

static FILE *open_path(JNIEnv *env, jstring path, const char *how)
{
	const char *name = (*env)->GetStringUTFChars(env, path, NULL);
	FILE *f = fopen(name, how);
	(*env)->ReleaseStringUTFChars(env, path, name);
	return f;
}

/* Decodes every record of filePathIn into filePathOut; returns the frame count, or -1 if a file cannot be opened. */
JNIEXPORT jint JNICALL Java_com_galranex_speex_Speex_spxToPcm(JNIEnv *env, jobject thiz, jstring filePathIn, jstring filePathOut)
{
	FILE *in = open_path(env, filePathIn, "rb");
	if (in == NULL)
		return -1;
	FILE *out = open_path(env, filePathOut, "wb");
	if (out == NULL) {
		fclose(in);
		return -1;
	}

	void *st = speex_decoder_init(&speex_nb_mode);
	int frameSize;
	speex_decoder_ctl(st, SPEEX_GET_FRAME_SIZE, &frameSize);
	SpeexBits bits;
	speex_bits_init(&bits);
	spx_int16_t *pcm = malloc(frameSize * sizeof(spx_int16_t));
	unsigned char *le = malloc(frameSize * 2);
	char *packet = NULL;
	int capacity = 0;
	unsigned char head[4];
	int frames = 0;

	while (fread(head, 1, 4, in) == 4) {
		int n = head[0] | head[1] << 8 | head[2] << 16 | head[3] << 24;
		if (n > capacity) {
			packet = realloc(packet, n);
			capacity = n;
		}
		if (fread(packet, 1, n, in) != (size_t) n)
			break;
		speex_bits_read_from(&bits, packet, n);
		/* A packet may hold several frames; fewer than 5 bits left is only padding. */
		while (speex_bits_remaining(&bits) >= 5 && speex_decode_int(st, &bits, pcm) == 0) {
			for (int i = 0; i < frameSize; i++) {
				le[i * 2] = pcm[i] & 0xff;
				le[i * 2 + 1] = (pcm[i] >> 8) & 0xff;
			}
			fwrite(le, 1, frameSize * 2, out);
			frames++;
		}
	}

	free(packet);
	free(le);
	free(pcm);
	speex_bits_destroy(&bits);
	speex_decoder_destroy(st);
	fclose(out);
	fclose(in);
	return frames;
}

/*
 * Encodes filePathIn frame by frame, one record per frame; a short last frame is dropped. The
 * record files are narrowband only, so mode is not used. Returns the frame count, or -1 if a file
 * cannot be opened.
 */
JNIEXPORT jint JNICALL Java_com_galranex_speex_Speex_pcmToSpx(JNIEnv *env, jobject thiz, jint mode, jstring filePathIn, jstring filePathOut)
{
	FILE *in = open_path(env, filePathIn, "rb");
	if (in == NULL)
		return -1;
	FILE *out = open_path(env, filePathOut, "wb");
	if (out == NULL) {
		fclose(in);
		return -1;
	}

	void *st = speex_encoder_init(&speex_nb_mode);
	int quality = QUALITY;
	speex_encoder_ctl(st, SPEEX_SET_QUALITY, &quality);
	int frameSize;
	speex_encoder_ctl(st, SPEEX_GET_FRAME_SIZE, &frameSize);
	SpeexBits bits;
	speex_bits_init(&bits);
	spx_int16_t *pcm = malloc(frameSize * sizeof(spx_int16_t));
	unsigned char *le = malloc(frameSize * 2);
	char packet[200];
	int frames = 0;

	while (fread(le, 1, frameSize * 2, in) == (size_t) (frameSize * 2)) {
		for (int i = 0; i < frameSize; i++)
			pcm[i] = (spx_int16_t) (le[i * 2] | le[i * 2 + 1] << 8);
		speex_bits_reset(&bits);
		speex_encode_int(st, pcm, &bits);
		int n = speex_bits_write(&bits, packet, sizeof(packet));
		unsigned char head[4] = { n & 0xff, (n >> 8) & 0xff, (n >> 16) & 0xff, (n >> 24) & 0xff };
		fwrite(head, 1, 4, out);
		fwrite(packet, 1, n, out);
		frames++;
	}

	free(le);
	free(pcm);
	speex_bits_destroy(&bits);
	speex_encoder_destroy(st);
	fclose(out);
	fclose(in);
	return frames;
}
