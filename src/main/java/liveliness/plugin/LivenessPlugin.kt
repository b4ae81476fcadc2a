/*
 * Bridges Flutter's liveliness_plugin method channel to a native face-detection screen and back.
 * Dart calls startLiveliness, which opens FaceDetectionActivity in a new task. Results return as a
 * local broadcast, and its string extra is forwarded to Dart by invoking processImage on the same
 * channel. The channel must be created in onAttachedToEngine before any broadcast arrives. The
 * receiver is registered in onAttachedToActivity and unregistered in onDetachedFromActivity.
 */
package liveliness.plugin

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.mirivan.kyc_plugin.FaceDetectionActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/** LivenessPlugin */
class LivenessPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {

  /**
   * Holds the application context from the engine binding, which is not an Activity, so the launch
   * intent needs a new-task flag.
   */
  private  var context: Context? = null;
  private lateinit var activity: Activity
  private lateinit var channel : MethodChannel
  private var receiver: BroadcastReceiver? = null


  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity
    // Forwards broadcasts to Dart; this needs onAttachedToEngine to have set channel first, and a
    // missing extra is forwarded as null.
    receiver = object : BroadcastReceiver() {
      override fun onReceive(context: Context?, intent: Intent?) {
        val dataToSend = intent?.getStringExtra("dataToSend");
        Log.i("TAG", "onReceive: " + intent?.getStringExtra("dataToSend"));
        channel.invokeMethod("processImage", dataToSend);
      }
    }
    // Registered through LocalBroadcastManager, so only broadcasts sent inside this app process
    // with this exact action reach the receiver.
    LocalBroadcastManager.getInstance(activity).registerReceiver(receiver as BroadcastReceiver, IntentFilter("niyo-liveliness-image"));
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    System.out.print("onAttachedToEngine called");
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "liveliness_plugin")
    channel.setMethodCallHandler(this)
    context = flutterPluginBinding.applicationContext;
    // Stores a fresh LivenessPlugin in the companion only when none is held yet; the returned
    // value is not used here.
    getOrCreate();
  }

  override fun onDetachedFromActivity() {
    // Needs onAttachedToActivity to have run, because the receiver cast fails if receiver is still
    // null.
    LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver as BroadcastReceiver);
  }

  override fun onDetachedFromActivityForConfigChanges() {
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    // Only swaps the activity; the receiver registered on first attach stays in place, since the
    // config-change detach above does nothing.
    activity = binding.activity
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    System.out.print("onDetachedFromEngine");
    // Stops Dart calls reaching onMethodCall; the broadcast receiver is not touched here.
    channel.setMethodCallHandler(null)
  }

  companion object{
    private var instance: LivenessPlugin? = null;
    fun getOrCreate(): LivenessPlugin?{
      if(getInstance() == null) setInstance(LivenessPlugin());
      return getInstance();
    }

    fun getInstance() : LivenessPlugin?{
      return instance
    }

    fun setInstance(plugin : LivenessPlugin? ) {
      instance = plugin;
    }
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    if (call.method == "getPlatformVersion") {
      result.success("Android ${android.os.Build.VERSION.RELEASE}")
    } else if(call.method == "startLiveliness"){
      val i = Intent(context, FaceDetectionActivity::class.java);
      // Android refuses to start an activity from a non-Activity context unless this flag is set.
      i.flags = Intent.FLAG_ACTIVITY_NEW_TASK;
      context?.startActivity(i);
      // Replies at once, before detection finishes; the outcome reaches Dart later as a
      // processImage call.
      result.success(null)
    } else {
      result.notImplemented()
    }
  }
}
