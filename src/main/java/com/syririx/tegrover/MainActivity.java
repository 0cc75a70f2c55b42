/*
 * Hosts the app engine and, on configure, opens named channels on its messenger, keeping the
 * Square Point of Sale handler in a field and the push channel in SharedState; cleanUpEngine
 * detaches the Square handler again. Square results come back through onActivityResult, become a
 * map with an "ok" flag, are saved as JSON under "last_result" in private preferences and are then
 * sent once to the reply the handler holds. Notification intents with "site" and "route" extras
 * are posted to the push channel on the main thread, or parked in SharedState.pendingTap when no
 * channel exists yet. Square replies need configureEngine first, since a null handler sends the
 * result to super instead.
 */
package com.syririx.tegrover;

import core.ContextCallback;

import hub.PendingReply;
import app.hub.SharedStateHolder;

import channel.NamedChannel;

import plugins.PluginRegistrant;

import app.support.SharedState;

import app.plugin.callback.CallbackDispatcher;

import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.Looper;

import com.squareup.sdk.pos.ChargeRequest;

import collections.MapFactory;

import handlers.ChannelCallHandler;

import java.util.Map;

import org.json.JSONObject;

import embedding.EngineHostActivity;
import embedding.EngineHostDelegate;

import engine.AppEngine;

import results.TaggedResult;

import tasks.MainThreadTask;

import tuple.KeyValuePair;

public final class MainActivity extends EngineHostActivity {

  // Handler of the "teg/square_pos" channel while an engine is configured.
  public SharedStateHolder squarePosHandler;

  @Override
  public void cleanUpEngine(AppEngine flutterEngine) {
    // Clearing the reply, call handler and metadata detaches the holder, and nulling the field
    // makes a later Square result fall through to super, so a reply still pending at cleanup is
    // never answered.
    SharedStateHolder holder = this.squarePosHandler;
    if (holder != null) {
      holder.pendingReply = null;
      holder.channel.setCallHandler(null);
      holder.requestMetadata = null;
    }
    this.squarePosHandler = null;
  }

  @Override
  public void configureEngine(AppEngine flutterEngine) {
    EngineHostDelegate hostDelegate = delegate;
    // Plugins are registered here only when there is no delegate or its host did not supply the
    // engine.
    if (hostDelegate == null || !hostDelegate.host.engineProvided) {
      PluginRegistrant.registerWith(flutterEngine);
    }
    ContextCallback legacySecureCallback = new ContextCallback(11, getApplicationContext(), new Handler(Looper.getMainLooper()));
    new NamedChannel(flutterEngine.executor.messenger, "rn_legacy_secure").setCallHandler(legacySecureCallback);
    new NamedChannel(flutterEngine.executor.messenger, "teg_app_update").setCallHandler(new CallbackDispatcher(this, 18));
    // The holder serves as the channel's call handler and keeps the activity and channel, so
    // onActivityResult can reach the pending reply and metadata it stored.
    SharedStateHolder sharedStateHolder = new SharedStateHolder();
    sharedStateHolder.activity = this;
    NamedChannel squarePosChannel = new NamedChannel(flutterEngine.executor.messenger, "teg/square_pos");
    sharedStateHolder.channel = squarePosChannel;
    squarePosChannel.setCallHandler(sharedStateHolder);
    this.squarePosHandler = sharedStateHolder;
    new NamedChannel(flutterEngine.executor.messenger, "teg_heic").setCallHandler(new CallbackDispatcher(new Handler(Looper.getMainLooper()), 19));
    // The push channel is kept statically so onNewIntent can forward notification data to it.
    NamedChannel pushChannel = new NamedChannel(flutterEngine.executor.messenger, "teg_push");
    SharedState.pushChannel = pushChannel;
    ChannelCallHandler pushHandler = new ChannelCallHandler(10);
    pushChannel.setCallHandler(pushHandler);

  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    SharedStateHolder holder = this.squarePosHandler;
    // 23562 is the request code of the Square Point of Sale flow.
    if (holder == null || requestCode != 23562) {
      super.onActivityResult(requestCode, resultCode, intent);
      return;
    }
    String requestMetadata = holder.requestMetadata;
    Map result = null;
    // A null intent yields a NO_DATA failure carrying the metadata stored when the charge began.
    if (intent == null) {
      result = MapFactory.mapOf(new KeyValuePair("ok", Boolean.FALSE), new KeyValuePair("code", "NO_DATA"), new KeyValuePair("description", "Square returned without a result"), new KeyValuePair("request_metadata", requestMetadata));
    } else if (resultCode == RESULT_OK) {
      // Metadata returned in the intent wins; the stored value is used only when that extra is
      // absent.
      String returnedMetadata = intent.getStringExtra("com.squareup.pos.REQUEST_METADATA");
      result = MapFactory.mapOf(new KeyValuePair("ok", Boolean.TRUE), new KeyValuePair("client_transaction_id", intent.getStringExtra("com.squareup.pos.CLIENT_TRANSACTION_ID")), new KeyValuePair("server_transaction_id", intent.getStringExtra("com.squareup.pos.SERVER_TRANSACTION_ID")), new KeyValuePair("request_metadata", returnedMetadata != null ? returnedMetadata : requestMetadata));
    } else {
      TaggedResult error = null;
      // Any exception from creating the client or parsing is swallowed, leaving error null so the
      // raw extra is used below.
      try {
        holder.createPosClient("YOUR_SQUARE_APPLICATION_ID");
        ChargeRequest.ErrorCode errorCode = ChargeRequest.ErrorCode.parse(intent.getStringExtra("com.squareup.pos.ERROR_CODE"));
        intent.getStringExtra("com.squareup.pos.ERROR_DESCRIPTION");
        intent.getStringExtra("com.squareup.pos.REQUEST_METADATA");
        error = new TaggedResult(errorCode, 20);
      } catch (Exception ignored) {
      }
      ChargeRequest.ErrorCode parsedCode;
      String code;
      // For example, a parsed code gives its enum name, while a failed parse gives the raw
      // ERROR_CODE extra, or "UNEXPECTED" when that extra is missing.
      if (error != null && (parsedCode = (ChargeRequest.ErrorCode) error.value) != null) {
        code = parsedCode.name();
      } else {
        code = intent.getStringExtra("com.squareup.pos.ERROR_CODE");
        if (code == null) {
          code = "UNEXPECTED";
        }
      }
      String description = intent.getStringExtra("com.squareup.pos.ERROR_DESCRIPTION");
      if (description == null) {
        description = "";
      }
      String returnedMetadata = intent.getStringExtra("com.squareup.pos.REQUEST_METADATA");
      if (returnedMetadata != null) {
        requestMetadata = returnedMetadata;
      }
      result = MapFactory.mapOf(new KeyValuePair("ok", Boolean.FALSE), new KeyValuePair("code", code), new KeyValuePair("description", description), new KeyValuePair("request_metadata", requestMetadata));
    }
    try {
      // The result is saved before replying, and a failure to save is ignored so the reply is
      // still sent.
      holder.activity.getApplicationContext().getSharedPreferences("teg_square_pos", Context.MODE_PRIVATE).edit().putString("last_result", new JSONObject(result).toString()).apply();
    } catch (Exception ignored) {
    }
    // The reply is taken and cleared before sending, so it is answered at most once; a second
    // result with this code is only saved.
    PendingReply pending = holder.pendingReply;
    holder.pendingReply = null;
    holder.requestMetadata = null;
    if (pending != null) {
      // Errors thrown while replying are swallowed, so onActivityResult never throws from here.
      try {
        pending.reply(result);
      } catch (Exception ignored) {
      }
    }
  }

  @Override
  public void onNewIntent(Intent intent) {
    Map payload = null;
    // A payload is built only when both "site" and "route" are present; "kind" defaults to "".
    BaseBundle extras = intent.getExtras();
    if (extras != null) {
      String site = extras.getString("site");
      if (site != null) {
        String route = extras.getString("route");
        if (route != null) {
          payload = MapFactory.mapOf(new KeyValuePair("site", site), new KeyValuePair("route", route), new KeyValuePair("kind", extras.getString("kind", "")));
        }
      }
    }
    if (payload != null) {
      NamedChannel outbound = SharedState.pushChannel;
      if (outbound != null) {
        // The send is posted to the main looper, so it runs after this method and its call to
        // super return.
        new Handler(Looper.getMainLooper()).post(new MainThreadTask(9, outbound, payload));
      } else {
        // With no push channel yet, the payload is held in SharedState.pendingTap.
        SharedState.pendingTap = payload;
      }
    }
    super.onNewIntent(intent);
  }
}
