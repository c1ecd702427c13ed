/*
 * Reads, searches and rewrites UTF-8 text files line by line, building each path as directory
 * string plus file name, so directory arguments need a trailing separator. Every public method
 * that opens or deletes a file is @Synchronized on this singleton, so those calls run one at a
 * time within the process, and the shared decoder is reached only through that lock. Edits read
 * the whole file into a StringBuffer, replacing or dropping lines, then pass the text to
 * writeToFile, which truncates and rewrites the file. I/O failures are logged through Logger and
 * returned as null or false. The one-line functions near the end forward to these operations under
 * other names.
 */
package jp.evvetro.android.util

import android.content.Context
import android.os.Environment
import android.text.TextUtils
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.CharBuffer
import java.nio.channels.FileChannel
import java.nio.charset.Charset
import java.util.ArrayList
import java.util.regex.Matcher
import java.util.regex.Pattern

internal object FileStorage {
    private val charset = Charset.forName("UTF-8")
    /**
     * A CharsetDecoder keeps state between uses, so this shared instance is used only by grepFile,
     * and grepFile is reached only through the synchronized grepWordFromFile.
     */
    private val decoder = charset.newDecoder()
    /**
     * Each match is one line including its "\n" (and a "\r" before it), because "." does not match
     * a line break; text after the last newline forms no match.
     */
    private val lineRegex = Pattern.compile(".*\r?\n")

    private fun grepFile(file: File, searchPattern: Pattern): String? {
        var `in`: FileInputStream? = null
        var channel: FileChannel? = null
        var selectedLine: String? = null
        try {
            `in` = FileInputStream(file)
            channel = `in`.channel
            // The whole file is memory-mapped read-only and decoded in one step, so grep sees the
            // full content as a single CharBuffer.
            val fileSize = channel!!.size().toInt()
            val byteBuffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, fileSize.toLong())
            val charBuffer = decoder.decode(byteBuffer)
            selectedLine = grep(charBuffer, searchPattern)
        } catch (e: IOException) {
            Logger.instance.logError("[PPFileUtil][grep] : ${e.message}", e)
        } finally {
            try {
                channel!!.close()
                `in`!!.close()
            } catch (e: Exception) {
                // A failure while closing replaces any line already found, so the caller gets null
                // even after a successful search.
                selectedLine = null
                Logger.instance.logError("[PPFileUtil][grep] : ${e.message}", e)
            }
        }
        return selectedLine
    }

    // Returns the first line of the buffer in which the pattern is found.
    private fun grep(charBuffer: CharBuffer, searchPattern: Pattern): String? {
        // Walks the buffer one line at a time and reuses a single Matcher for the search pattern,
        // resetting it onto each new line.
        val lineScanner = lineRegex.matcher(charBuffer)
        var selectedLine: String? = null
        var selectLine: Matcher? = null

        while (lineScanner.find()) {
            val line = lineScanner.group()
            if (selectLine == null) {
                selectLine = searchPattern.matcher(line)
            } else {
                selectLine.reset(line)
            }
            if (selectLine!!.find()) {
                selectedLine = line
                break
            }
            // Stops once a line ends exactly at the buffer limit: for "a\nb\n" the second match
            // ends at 4, which equals the limit, so the loop ends without another find.
            if (lineScanner.end() == charBuffer.limit()) {
                break
            }
        }
        return selectedLine
    }

    /**
     * Despite its name, dirPath is the full file path. With isAppend false the file is truncated
     * first, and the edit methods rely on this to replace the file's content.
     */
    private fun writeToFile(dirPath: String, str: String, isAppend: Boolean): Boolean {
        var fos: FileOutputStream? = null
        try {
            fos = FileOutputStream(dirPath, isAppend)
            // Kotlin's toByteArray encodes as UTF-8, matching the decoder and readers used here.
            val byte = str.toByteArray()
            fos.write(byte)
            fos.flush()
        } catch (e: IOException) {
            Logger.instance.logError("[PPFileUtil][writeToFile] : ${e.message}", e)
            return false
        } finally {
            try {
                fos!!.close()
            } catch (e: Exception) {
                Logger.instance.logError("[PPFileUtil][writeToFile] : ${e.message}", e)
                // A return inside finally overrides the earlier result, so a close failure turns a
                // successful write into false.
                return false
            }
        }
        return true
    }

    fun getAppDirPath(context: Context, dirName: String): String {
        // Plain concatenation with no separator: for dataDir "/data/user/0/app", dirName "/logs/"
        // gives "/data/user/0/app/logs/", ready for a file name to be appended.
        return context.applicationInfo.dataDir + dirName
    }

    fun getExternalPath(dirName: String): String? {
        // Returns a path only when external storage is emulated; otherwise the caller gets null.
        return if (Environment.isExternalStorageEmulated()) {
            Environment.getExternalStorageDirectory().path + dirName
        } else {
            null
        }
    }

    @Synchronized
    fun grepWordFromFile(fileName: String, dirName: String, searchWord: String): String? {
        if (TextUtils.isEmpty(searchWord) || TextUtils.isEmpty(fileName) || TextUtils.isEmpty(dirName)) return null
        val file = File(dirName + fileName)
        if (file.exists() && file.isFile && file.canRead()) {
            // searchWord is compiled as a regular expression, so characters such as "." or "("
            // keep their regex meaning. An invalid pattern throws PatternSyntaxException, which is
            // not caught here.
            val searchPattern = Pattern.compile(searchWord)
            Logger.instance.logDebug("[PPFileUtil][grepWordFromFile] 検索パターン: $searchPattern")
            // Returns the first matching line, including its line terminator, or null if no line
            // matches or the read fails.
            return grepFile(file, searchPattern)
        } else {
            Logger.instance.logDebug("[PPFileUtil][grepWordFromFile] ファイル読み取り系エラー : $dirName$fileName")
            return null
        }
    }
    @Synchronized
    fun loadAllFileData(fileName: String, dirName: String): List<String>? {
        var `is`: InputStream? = null
        var br: BufferedReader? = null
        val fileDataList: MutableList<String>
        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(dirName)) return null
        val file = File(dirName + fileName)
        // A missing path or a directory yields null. An existing empty file yields an empty list.
        if (!file.exists() || !file.isFile) return null
        fileDataList = ArrayList()
        var loadedDataList: List<String>? = null
        try {
            `is` = FileInputStream(file)
            br = BufferedReader(InputStreamReader(`is`, Charsets.UTF_8), 8 * 1024)
            // lineSequence strips the terminators, so the entries do not contain "\n" or "\r".
            for (line in br.lineSequence()) {
                fileDataList.add(line)
            }
            br.close()
            loadedDataList = fileDataList
        } catch (e: Exception) {
            Logger.instance.logError("[PPFileUtil][loadAllFileData] : ${e.message}", e)
            return null
        } finally {
            try {
                `is`!!.close()
            } catch (e: Exception) {
                Logger.instance.logError("[PPFileUtil][loadAllFileData] : ${e.message}", e)
                // A close failure turns an otherwise complete read into null.
                loadedDataList = null
            }
        }
        return loadedDataList
    }

    @Synchronized
    fun updateFileRowData(fileName: String, dirName: String, searchWord: String, updateRowData: String): Boolean {
        var `is`: InputStream? = null
        var br: BufferedReader? = null
        // updateRowData may be empty; a matching line then becomes an empty line rather than being
        // removed.
        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(dirName) || TextUtils.isEmpty(searchWord)) return false
        val file = File(dirName + fileName)
        if (!file.exists() || !file.isFile || !file.canWrite() || !file.canRead()) return false
        val stringBuffer = StringBuffer("")
        try {
            `is` = FileInputStream(file)
            br = BufferedReader(InputStreamReader(`is`, Charsets.UTF_8), 8 * 1024)
            for (line in br.lineSequence()) {
                // A literal, case-sensitive substring test, unlike the regex search in
                // grepWordFromFile. Every matching line is replaced, not just the first.
                if (line.contains(searchWord, false)) {
                    stringBuffer.append(updateRowData)
                } else {
                    stringBuffer.append(line)
                }
                // Lines are rejoined with "\n" only, so "\r\n" endings become "\n" and the last
                // line always gets a newline.
                stringBuffer.append("\n")
            }
            br.close()
        } catch (e: Exception) {
            Logger.instance.logError("[PPFileUtil][updateFileRowData] : ${e.message}", e)
            return false
        } finally {
            try {
                `is`!!.close()
            } catch (e: Exception) {
                Logger.instance.logError("[PPFileUtil][updateFileRowData] : ${e.message}", e)
                return false
            }
        }
        // The file is written only after the read has finished and the stream has closed, so
        // reading and truncating never overlap.
        return writeToFile(dirName + fileName, stringBuffer.toString(), false)
    }

    @Synchronized
    fun writeFile(fileName: String, dirName: String, value: String, isAppend: Boolean): Boolean {
        // fileName is not checked, so an empty name writes to dirName itself as a path.
        if (TextUtils.isEmpty(value) || TextUtils.isEmpty(dirName)) {
            return false
        }
        val dir = File(dirName)
        if (!dir.exists()) {
            // The result of mkdirs is ignored. If the directory can't be created, the write fails
            // and returns false.
            dir.mkdirs()
        }
        // One "\n" is appended to value, so repeated appends add one line per call.
        return writeToFile(dirName + fileName, value + "\n", isAppend)
    }

    @Synchronized
    fun deleteFileRowWithLineNumber(fileName: String, dirName: String, deleteLineList: List<Int>): Boolean {
        var `is`: InputStream? = null
        var br: BufferedReader? = null
        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(dirName)) return false
        val file = File(dirName + fileName)
        if (!file.exists() || !file.isFile || !file.canWrite() || !file.canRead()) return false
        val stringBuffer = StringBuffer("")
        try {
            `is` = FileInputStream(file)
            br = BufferedReader(InputStreamReader(`is`, Charsets.UTF_8), 8 * 1024)
            var lineNo = 0
            // lineNo counts from zero: with deleteLineList [0, 2] and lines a, b, c, d, the file
            // becomes b then d. Duplicate or out-of-range numbers have no effect.
            for (line in br.lineSequence()) {
                var isDelete = false
                for (num in deleteLineList) {
                    if (num == lineNo) {
                        isDelete = true
                    }
                }
                if (!isDelete) {
                    stringBuffer.append(line)
                    stringBuffer.append("\n")
                }
                lineNo++
            }
            br.close()
        } catch (e: IOException) {
            Logger.instance.logError("[PPFileUtil][deleteFileRowWithLineNumber] : ${e.message}", e)
            return false
        } finally {
            try {
                `is`!!.close()
            } catch (e: Exception) {
                Logger.instance.logError("[PPFileUtil][deleteFileRowWithLineNumber] : ${e.message}", e)
                return false
            }
        }
        return writeToFile(dirName + fileName, stringBuffer.toString(), false)
    }

    @Synchronized
    fun deleteFile(fileName: String, dirName: String): Boolean {
        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(dirName)) return false
        val file = File(dirName + fileName)
        // Returns false both when the file is absent and when deletion fails.
        return file.exists() && file.delete()
    }

    @Synchronized
    fun deleteFileRow(fileName: String, dirName: String, searchWord: String): Boolean {
        var `is`: InputStream? = null
        var br: BufferedReader? = null
        // Removes every line that contains searchWord as a literal, case-sensitive substring. If
        // all lines match, the file is rewritten as empty.
        if (TextUtils.isEmpty(searchWord) || TextUtils.isEmpty(fileName) || TextUtils.isEmpty(dirName)) return false
        val file = File(dirName + fileName)
        if (!file.exists() || !file.isFile || !file.canWrite() || !file.canRead()) return false
        val stringBuffer = StringBuffer("")
        try {
            `is` = FileInputStream(file)
            br = BufferedReader(InputStreamReader(`is`, Charsets.UTF_8), 8 * 1024)
            for (line in br.lineSequence()) {
                if (!line.contains(searchWord, false)) {
                    stringBuffer.append(line)
                    stringBuffer.append("\n")
                }
            }
            br.close()
        } catch (e: IOException) {
            Logger.instance.logError("[PPFileUtil][deleteFileRow] : ${e.message}", e)
            return false
        } finally {
            try {
                `is`!!.close()
            } catch (e: Exception) {
                Logger.instance.logError("[PPFileUtil][deleteFileRow] : ${e.message}", e)
                return false
            }
        }
        return writeToFile(dirName + fileName, stringBuffer.toString(), false)
    }

    // The names the session code calls these operations by.
    fun findLine(fileName: String, dirName: String, searchWord: String) = grepWordFromFile(fileName, dirName, searchWord)
    fun readLines(fileName: String, dirName: String) = loadAllFileData(fileName, dirName)
    fun replaceLine(fileName: String, dirName: String, searchWord: String, line: String) = updateFileRowData(fileName, dirName, searchWord, line)
    fun updateLine(fileName: String, dirName: String, searchWord: String, line: String) = updateFileRowData(fileName, dirName, searchWord, line)
    fun writeLine(fileName: String, dirName: String, value: String, isAppend: Boolean) = writeFile(fileName, dirName, value, isAppend)
    fun removeLine(fileName: String, dirName: String, searchWord: String) = deleteFileRow(fileName, dirName, searchWord)
    fun deleteLine(fileName: String, dirName: String, searchWord: String) = deleteFileRow(fileName, dirName, searchWord)
    fun deleteLines(fileName: String, dirName: String, lineNumbers: List<Int>) = deleteFileRowWithLineNumber(fileName, dirName, lineNumbers)
    fun getDirectory(context: Context, dirName: String) = getAppDirPath(context, dirName)
    fun getDirectoryPath(context: Context, dirName: String) = getAppDirPath(context, dirName)
    fun getFileDir(context: Context, dirName: String) = getAppDirPath(context, dirName)
    fun getStorageDirectory(context: Context, dirName: String) = getAppDirPath(context, dirName)
    /**
     * Gives null when storage is not emulated, like getExternalPath.
     */
    fun getSdCardPath(dirName: String) = getExternalPath(dirName)

    /**
     * Saves the file without a value, emptying it (and creating it and its directory when
     * missing): the beacon session stores once every session in them has departed.
     */
    @Synchronized
    fun writeFile(fileName: String, dirName: String): Boolean {
        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(dirName)) return false
        // The result of mkdirs is ignored, as in the other writeFile; if the directory is still
        // missing, writeToFile logs the error and returns false.
        File(dirName).mkdirs()
        return writeToFile(dirName + fileName, "", false)
    }

    /**
     * Forwards to the two-argument writeFile, which empties the file rather than writing a line.
     */
    fun saveFile(fileName: String, dirName: String) = writeFile(fileName, dirName)
}
