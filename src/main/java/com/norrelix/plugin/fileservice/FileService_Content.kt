/*
 * Holds the file service's fixed settings as companion values, which are read without creating an
 * instance.
 */
package com.norrelix.plugin.fileservice

/*
* FileService_Content クラス
* FileServiceで使う設定値
* */
class FileService_Content {
    /**
     * notStreamMovieMaxCacheSize is 1024*1024*20 = 20,971,520 bytes and, unlike the others, is a
     * var.
     */
    companion object {
        /*
        * 保存ストレージバージョン
        * */
        val saveStorageVersion: String = "2.0"

        /*
        * データ一時置き場をMemoryにする
        * */
        val isUseBuffer = false

        /*
        * 旧形式のファイル名を使う
        * */
        val isOldFileName = false

        /*
        * ストレージに保存する非ストリーム動画の上限容量(byte数)
        * */
        var notStreamMovieMaxCacheSize = (1024 * 1024 * 20).toLong()

        // 同時処理可能最大キュー数
        val MaxQueue = 4

    }
}
