/*
 * Builds an audio extractor from the given URL, creates a decoder only if that succeeds, and
 * starts the audio decoder run in both cases.
 */
package com.norrelix.plugin.videoplayer

class AudioExtractorUrlHandler(
    private val exporter: MovieExporter,
) : (String) -> Unit {

    override fun invoke(setUrl: String) {
        exporter.makeAudioExtractor(setUrl) { isSuccess ->
            if(isSuccess) {
                exporter.makeAudioDecoder()
                exporter.audioDecoderRun()
            } else {
                exporter.audioDecoderRun()
            }
        }
    }
}
