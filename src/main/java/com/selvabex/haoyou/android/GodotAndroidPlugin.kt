/*
 * Lets GDScript start and release UnionFcmSDK through this godot_haoyou plugin and report back
 * through one two-string signal. init_sdk must run first, since it stores the activity in context,
 * which ShiFang checks before releasing.
 */
package com.selvabex.haoyou.android

import android.content.Context
import android.util.Log
import com.m3839.sdk.single.UnionFcmParam
import com.m3839.sdk.single.UnionFcmSDK
import com.m3839.sdk.single.UnionFcmUser
import com.m3839.sdk.single.UnionV2FcmListener
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo
import org.godotengine.godot.plugin.UsedByGodot

class GodotAndroidPlugin(godot: Godot) : GodotPlugin(godot)
{
     var context: Context? = null

      /**
       * Shared by registration and emission so emitted names always match a registered signal; the
       * payload is a key then a message.
       */
      private val tikTokSignalInfo = SignalInfo("as_to_gd", String::class.java, String::class.java)

      //初始化SDK
      @UsedByGodot
      fun init_sdk(gameId: String) {
      Log.v(pluginName, "尝试实例化了")
      val pluginActivity = this.activity
     if (pluginActivity != null) {
       // Until this runs, context stays null and ShiFang refuses to release.
       context = pluginActivity

       val listener  = object : UnionV2FcmListener() {
           override fun onSucceed(user: UnionFcmUser) {
              as_to_godot_string("100","0")
              Log.v(pluginName,user.toString())
              Log.v(pluginName,"上面是测试信息")
           }

           // Failures are only logged; Godot gets no signal.
           override fun onFailed(code: Int, message: String) {
              Log.v(pluginName, "code = $code,message = $message")
           }
        }
       val param = UnionFcmParam.Builder()
            .setGameId(gameId)
            .setOrientation(2)
            .build()
       // Success arrives later through the listener, not from this call.
       UnionFcmSDK.init(pluginActivity, param, listener)
    
    } else {
     Log.e(pluginName, "Activity is null, cannot initialize SDK.")
    }
 }


 //释放方法
@UsedByGodot
 fun ShiFang() {
     if (context != null) {
      UnionFcmSDK.releaseSDK()
            // Emitted right after releaseSDK returns, with key 10001, unlike the 100 sent on init
            // success.
            as_to_godot_string("10001","0")
        } else {
            Log.w(pluginName, "Context is null, cannot release SDK.")
        }
    }
    
    // 发送信号给Godot
  fun as_to_godot_string(key: String, message: String) {
        emitSignal(tikTokSignalInfo.name, key, message)
    }

     //注册信号
    override fun getPluginSignals(): Set<SignalInfo> {
        Log.i(javaClass.toString(), "Registering $tikTokSignalInfo")
        return setOf(tikTokSignalInfo)
    }
    override fun getPluginName() = "godot_haoyou"
}
