/*
 * Bridges a Godot game to Android device checks and storage through one plugin, and most results
 * go back as a (key, message) string pair on the single as_to_gd signal. The methods Godot can
 * call read root status, the signing certificate digest, clock readings, memory use and a snapshot
 * of the running process, or empty cache-type directories. An identifier is stored encrypted in
 * private SharedPreferences under an AES-GCM key held in the Android Keystore. The two request_
 * methods do that work on a new thread and emit the result under key keystore_id. Install referrer
 * parameters come back through a callback instead of the signal.
 */
package com.selvabex.root_jc.android

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Debug
import android.os.SystemClock
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import android.widget.Toast

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.scottyab.rootbeer.RootBeer

import java.io.File

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

import java.security.KeyStore
import java.security.MessageDigest

import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo
import org.godotengine.godot.plugin.UsedByGodot

class GodotAndroidPlugin(godot: Godot) : GodotPlugin(godot) {
    /**
     * Opened on first access and then cached. If there is no activity at that moment,
     * requireNotNull throws IllegalArgumentException, which readKeystoreId and saveKeystoreId
     * catch.
     */
    private val keystoreIdPrefs by lazy {
        // SharedPreferences are opened from the activity's application context
        val context = requireNotNull(activity?.applicationContext)
        context.getSharedPreferences("game_keystore_id", Context.MODE_PRIVATE)
    }

    private val KEYSTORE_NAME = "AndroidKeyStore"
    /**
     * Alias of the AES key in the Android Keystore. The key survives across runs, so data written
     * under this alias stays readable as long as the alias does not change.
     */
    private val KEYSTORE_ID_ALIAS = "com.selvabex.root_jc.keystore_id.v1"
    /**
     * Preference names for the Base64 ciphertext and IV, which are written together by
     * saveKeystoreId. readKeystoreId needs both.
     */
    private val PREF_KEYSTORE_ID_CIPHER = "keystore_id_cipher"
    private val PREF_KEYSTORE_ID_IV = "keystore_id_iv"
    private val AES_MODE = "AES/GCM/NoPadding"
    /**
     * A 128-bit tag adds 16 bytes to the end of each ciphertext. Decryption must use the same
     * length.
     */
    private val GCM_TAG_BITS = 128


    override fun getPluginName(): String {
        return "Godot_rootjc"
    }

    @UsedByGodot
    fun helloWorld() {
        // Throws instead of emitting anything when no activity is attached.
        val context = activity?.applicationContext ?: throw IllegalArgumentException("Activity cannot be null")
        val rootBeer = RootBeer(context)
        val sdkVersion = Build.VERSION.SDK_INT // 获取 SDK 版本号
        // Emits key "root" with the flag and the SDK level joined by a pipe, for example "0|33" on
        // an unrooted API 33 device.
        if (rootBeer.isRooted) {
            as_to_godot_string("root", "1|$sdkVersion")
        } else {
            as_to_godot_string("root", "0|$sdkVersion")
        }
    }

    @UsedByGodot
    fun get_az_time(): Long {
        // Wall-clock seconds since the epoch. The user can change this clock, and integer division
        // drops the milliseconds, so 1999 ms gives 1.
        return System.currentTimeMillis() / 1000
    }

    @UsedByGodot
    fun get_elapsedReal_time(): Long {
        // Seconds since boot, counting deep sleep, so changing the wall clock does not affect it.
        return SystemClock.elapsedRealtime() / 1000
    }

    @UsedByGodot
    fun get_uptimeMillis_time(): Long {
        // Seconds since boot, not counting deep sleep, so after sleeping it falls behind the
        // elapsedRealtime value.
        return SystemClock.uptimeMillis() / 1000
    }

    /**
     * Example: a PSS of 2000 KB plus 500000 bytes of native heap returns 2548000.
     */
    @UsedByGodot
    fun getAppMemoryUsage(): Long {
        // PSS comes in KB and the native heap in bytes; both are summed in bytes.
        return Debug.getPss() * 1024 + Debug.getNativeHeapAllocatedSize()
    }

    @UsedByGodot
    fun checkSignature() {
        val context = activity?.applicationContext ?: throw IllegalArgumentException("Activity cannot be null")
        try {
            val packageInfo = context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_SIGNATURES
            )

            // 确保签名数组存在且不为空
            val signatures = packageInfo.signatures
            // If there is no signature, nothing is emitted and only the log entry below is
            // written.
            if (signatures != null && signatures.isNotEmpty()) {
                // 取第一个签名
                val signature = signatures[0]

                // 计算签名的 MD5 摘要并以十六进制字符串返回
                val signatureBytes = signature.toByteArray()
                // Only the first signature is hashed. Each of the 16 MD5 bytes becomes two
                // lowercase hex digits, and a negative byte prints as its unsigned value, so the
                // message under key "bm" is always 32 characters.
                val messageDigest = MessageDigest.getInstance("MD5")
                val digest = messageDigest.digest(signatureBytes)
                as_to_godot_string("bm", digest.joinToString("") { "%02x".format(it) })
                return
            }
            Log.e("SignatureHelper", "111")
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e("22", "获取包信息时出错: ", e)
        } catch (e: Exception) {
            Log.e("SignatureHelper", "获取签名时出错: ", e)
        }
    }

    @UsedByGodot
    fun clearAppDataPreservingRes() {
        // Does nothing when no activity is attached. The deletion itself runs on the calling
        // thread, and only the toasts are posted to the UI thread.
        val activity = activity ?: return

        // 1. 提示开始
        activity.runOnUiThread {
            Toast.makeText(activity, "正在清除缓存数据，此操作不会影响存档", Toast.LENGTH_LONG).show()
        }

        // 2. 获取所有可能存放数据的目录
        val dirsToClean = mutableListOf<File>().apply {
            // filesDir is not in this list, so its contents are never deleted here.
            activity.cacheDir?.let { add(it) }
            activity.codeCacheDir?.let { add(it) }
            activity.noBackupFilesDir?.let { add(it) }
            activity.getExternalFilesDir(null)?.let { add(it) }
            activity.externalCacheDir?.let { add(it) }
        }

        // 3. 递归清理逻辑
        fun deleteRecursive(file: File) {
            if (!file.exists()) return

            if (file.isDirectory) {
                // Children are removed first because File.delete fails on a non-empty directory.
                // Every delete result is ignored, so undeletable entries are skipped silently.
                file.listFiles()?.forEach { child ->
                    deleteRecursive(child)
                }

                // 删除目录本身
                file.delete()
            } else {
                // 删除文件
                file.delete()
            }
        }

        // 4. 执行清理动作（保留目录本身，只清理其内容）
        for (dir in dirsToClean) {
            // The listed top-level directories are kept and only their contents are removed.
            dir.listFiles()?.forEach { child ->
                deleteRecursive(child)
            }
        }

        // 5. 提示完成
        activity.runOnUiThread {
            Toast.makeText(activity, "清理完成!!", Toast.LENGTH_SHORT).show()
        }

    }

    @UsedByGodot
    fun getTapTrackId(callback: (String?, String?) -> Unit) {
        val activity = activity ?: run {
            // With no activity the callback runs at once with both values null.
            callback(null, null)
            return
        }

        try {
            val referrerClient = InstallReferrerClient.newBuilder(activity).build()
            referrerClient.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    var trackId: String? = null
                    var projectId: String? = null

                    if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                        try {
                            val response = referrerClient.installReferrer
                            val referrerUrl = response.installReferrer
                            // The referrer is read as a query string. For
                            // "tap_track_id=abc&tap_project_id=42&utm_source=x" the result is
                            // ("abc", "42"). A pair with no '=' or with more than one is skipped,
                            // and a later duplicate key overwrites an earlier one.
                            val pairs = referrerUrl.split("&")
                            for (pair in pairs) {
                                val keyValue = pair.split("=")
                                if (keyValue.size == 2) {
                                    when (keyValue[0]) {
                                        "tap_track_id" -> trackId = keyValue[1]
                                        "tap_project_id" -> projectId = keyValue[1]
                                    }
                                }
                            }
                        } catch (ignored: Exception) { }
                    }
                    // The connection is closed before the result is posted to the UI thread. The
                    // callbacks for a missing activity and a failed start instead run on the
                    // caller's thread.
                    referrerClient.endConnection()
                    // 在主线程回调
                    activity.runOnUiThread {
                        callback(trackId, projectId)
                    }
                }
                // Nothing happens on disconnect, because the result has already been delivered in
                // onInstallReferrerSetupFinished.
                override fun onInstallReferrerServiceDisconnected() {}
            })
        } catch (e: Exception) {
            // Covers failures while building or starting the client. The callback then runs
            // synchronously with nulls.
            callback(null, null)
        }
    }
    @UsedByGodot
    fun request_read_keystore_id() {
        val activity = activity
        // Keystore and SharedPreferences work runs off the calling thread. The signal is emitted
        // on the UI thread when the activity captured at call time exists.
        Thread {
            val keystoreId = readKeystoreId()
            if (activity != null) {
                activity.runOnUiThread {
                    as_to_godot_string("keystore_id", keystoreId)
                }
            } else {
                as_to_godot_string("keystore_id", keystoreId)
            }
        }.start()
    }

    @UsedByGodot
    fun request_write_keystore_id(id: String) {
        val activity = activity
        Thread {
            // The result of the save is not checked. What gets emitted is whatever can be read
            // back afterwards, so a blank id or a failed save reports the previously stored value,
            // or an empty string.
            saveKeystoreId(id)
            val keystoreId = readKeystoreId()
            if (activity != null) {
                activity.runOnUiThread {
                    as_to_godot_string("keystore_id", keystoreId)
                }
            } else {
                as_to_godot_string("keystore_id", keystoreId)
            }
        }.start()
    }

    /**
     * Every result sent through the signal uses this single signal. The key tells the Godot side
     * which value arrived: root, bm, keystore_id or runtime_info.
     */
    fun as_to_godot_string(key: String, message: String) {
        emitSignal(tikTokSignalInfo.name, key, message)
    }

    private val tikTokSignalInfo = SignalInfo(
        "as_to_gd",             // 信号名称
        String::class.java,     // Parameter type
        String::class.java,     // Parameter type
    )

    override fun getPluginSignals(): Set<SignalInfo> {

        Log.i(javaClass.toString(), "Registering $tikTokSignalInfo")

        // Registering the signal here lets the Godot side connect to as_to_gd.
        return setOf(tikTokSignalInfo)
    }

    @UsedByGodot
    fun checkVirtualEnv() {
        // Returns without emitting anything when no activity is attached.
        val activity = this.activity ?: return
        val app = activity.applicationContext
        val applicationInfo = app.applicationInfo
        val info = linkedMapOf<String, String>()
        val mapModules = linkedSetOf<String>()
        val mapPaths = linkedSetOf<String>()
        val whitespace = Regex("\\s+")
        // Caps only the set of mapped paths. The set of module names has no limit.
        val maxPaths = 180

        info["package"] = app.packageName
        info["activityPackage"] = activity.packageName
        info["sourceDir"] = applicationInfo.sourceDir.orEmpty()
        info["dataDir"] = applicationInfo.dataDir.orEmpty()
        info["nativeLibraryDir"] = applicationInfo.nativeLibraryDir.orEmpty()
        info["filesDir"] = app.filesDir?.absolutePath.orEmpty()
        info["cacheDir"] = app.cacheDir?.absolutePath.orEmpty()
        info["codeCacheDir"] = app.codeCacheDir?.absolutePath.orEmpty()
        info["packageCodePath"] = activity.packageCodePath.orEmpty()

        try {
            // Reads the process name through reflection. On failure, the exception's simple class
            // name is recorded under processNameError instead.
            val method = Class.forName("android.app.ActivityThread").getDeclaredMethod("currentProcessName")
            method.isAccessible = true
            info["processName"] = (method.invoke(null) as? String).orEmpty()
        } catch (e: Exception) {
            info["processNameError"] = e.javaClass.simpleName
        }

        try {
            // The entries in cmdline are separated by NUL characters, so replacing each NUL with a
            // space also leaves a trailing space.
            info["cmdline"] = File("/proc/self/cmdline").readText().replace("\u0000", " ")
        } catch (e: Exception) {
            info["cmdlineError"] = e.javaClass.simpleName
        }

        try {
            File("/proc/self/maps").forEachLine { line ->
                val parts = line.trim().split(whitespace, limit = 6)
                if (parts.size < 6) return@forEachLine
                val path = parts[5].replace(" (deleted)", "").trim()
                val leaf = path.substringAfterLast("/")
                if (
                    leaf.endsWith(".so", true) ||
                    leaf.endsWith(".apk", true) ||
                    leaf.endsWith(".dex", true) ||
                    leaf.endsWith(".oat", true)
                ) {
                    // Linked sets drop duplicate names and paths but keep the order in which they
                    // first appear.
                    mapModules.add(leaf)
                }
                if (path.startsWith("/") && (
                    "/data/" in path ||
                    "/mnt/" in path ||
                    "/storage/" in path
                ) && mapPaths.size < maxPaths) {
                    mapPaths.add(path)
                }
            }
        } catch (e: Exception) {
            info["mapsError"] = e.javaClass.simpleName
        }

        info["mapsFiles"] = mapModules.joinToString(",")
        info["mapsPaths"] = mapPaths.joinToString(";;")

        // 替换分隔符和换行，避免破坏 key=value|key=value 格式
        fun encode(value: String): String =
            value.replace("|", " ").replace("\n", " ").replace("\r", " ")

        // The result is sent as key=value pairs joined by pipes, for example
        // "package=a.b|cmdline=a.b ". encode turns a '|' inside a value into a space so that it
        // cannot split a pair.
        as_to_godot_string("runtime_info", info.entries.joinToString("|") { (k, v) -> "$k=${encode(v)}" })
    }

    private fun readKeystoreId(): String {
        return try {
            val encrypted = keystoreIdPrefs.getString(PREF_KEYSTORE_ID_CIPHER, "").orEmpty()
            val iv = keystoreIdPrefs.getString(PREF_KEYSTORE_ID_IV, "").orEmpty()
            // Returns an empty string when nothing is stored or when either part is missing. Any
            // decryption or keystore failure also yields an empty string.
            if (encrypted.isBlank() || iv.isBlank()) {
                ""
            } else {
                val cipher = Cipher.getInstance(AES_MODE)
                cipher.init(
                    Cipher.DECRYPT_MODE,
                    getOrCreateKeystoreIdKey(),
                    GCMParameterSpec(GCM_TAG_BITS, Base64.decode(iv, Base64.NO_WRAP))
                )
                String(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), Charsets.UTF_8)
            }
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Returns true only when the preferences commit succeeds. Blank ids are rejected before any
     * key is created.
     */
    private fun saveKeystoreId(keystoreId: String): Boolean {
        return try {
            if (keystoreId.isBlank()) return false
            val cipher = Cipher.getInstance(AES_MODE)
            // No IV is passed here, so the keystore cipher generates a fresh one for each
            // encryption. That IV is then stored alongside the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKeystoreIdKey())
            val encrypted = cipher.doFinal(keystoreId.toByteArray(Charsets.UTF_8))
            keystoreIdPrefs.edit()
                .putString(PREF_KEYSTORE_ID_CIPHER, Base64.encodeToString(encrypted, Base64.NO_WRAP))
                .putString(PREF_KEYSTORE_ID_IV, Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
                .commit()
        } catch (e: Exception) {
            false
        }
    }

    private fun getOrCreateKeystoreIdKey(): SecretKey {
        // The Android Keystore must be loaded before lookups. The key is reused when it already
        // exists under the alias.
        val keyStore = KeyStore.getInstance(KEYSTORE_NAME).apply { load(null) }
        (keyStore.getKey(KEYSTORE_ID_ALIAS, null) as? SecretKey)?.let { return it }

        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_NAME)
        val parameterSpec = KeyGenParameterSpec.Builder(
            KEYSTORE_ID_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setUserAuthenticationRequired(false)
            .setRandomizedEncryptionRequired(true)
            .build()

        keyGenerator.init(parameterSpec)
        // Generating the key also stores it under the alias, so later calls find it instead of
        // creating a new one.
        return keyGenerator.generateKey()
    }
}
