/* Stands in for Superpowered's analyzer: GetBPM tracks the tempo of an audio file with Debian's aubio. */
#include <jni.h>
#include <aubio/aubio.h>

JNIEXPORT jfloatArray JNICALL Java_com_drareto_calnenia_CalneNia_GetBPM(JNIEnv *env, jclass cls, jstring path) {
	float result[2] = {0, 0};
	int beats = 0;
	const char *file = (*env)->GetStringUTFChars(env, path, NULL);
	aubio_source_t *source = new_aubio_source(file, 0, 512);
	if (source) {
		aubio_tempo_t *tempo = new_aubio_tempo("default", 1024, 512, aubio_source_get_samplerate(source));
		fvec_t *in = new_fvec(512), *out = new_fvec(1);
		uint_t read = 512;
		while (read == 512) {
			aubio_source_do(source, in, &read);
			aubio_tempo_do(tempo, in, out);
			if (out->data[0] != 0 && beats++ == 0) result[1] = aubio_tempo_get_last_s(tempo);
		}
		if (beats) result[0] = aubio_tempo_get_bpm(tempo);
		del_fvec(out);
		del_fvec(in);
		del_aubio_tempo(tempo);
		del_aubio_source(source);
	}
	(*env)->ReleaseStringUTFChars(env, path, file);
	jfloatArray bpm = (*env)->NewFloatArray(env, 2);
	(*env)->SetFloatArrayRegion(env, bpm, 0, 2, result);
	return bpm;
}
