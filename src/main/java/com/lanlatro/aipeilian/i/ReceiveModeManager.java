/*
 * Chooses where note input comes from for the web page and reports each choice back through script
 * callbacks. The constructor builds one RecordSession and, when the device supports USB host, a
 * MidiDeviceHelper that feeds MIDI to that session and reports cable connect and disconnect to the
 * page. switchReceiveMode stores the mode, which the disconnect handler and writeMidiData later
 * read, and attaches the session to the bridge or detaches it.
 */
package com.lanlatro.aipeilian.i;

import android.content.Context;
import android.text.TextUtils;

import com.lanlatro.aipeilian.bean.CentralCInfoBean;
import com.lanlatro.aipeilian.bean.ReceiveModeBean;
import com.lanlatro.aipeilian.midi_support.MidiDeviceHelper;
import com.lanlatro.aipeilian.recorder.WebRecorderBridge;

import app.common.AppLogger.DebugLogger;
import app.common.AppPrefs;
import app.common.ThrowableUtils;
import app.common.Toaster;

public class ReceiveModeManager
{
	private final Context appContext;
	private final WebRecorderBridge recorderCallback;
	private final int sessionType;
	private int receiveMode;
	private RecordSession recordSession;
	private MidiDeviceHelper midiHelper;

	public ReceiveModeManager(Context context, WebRecorderBridge bridge, int sessionType,
			CentralCInfoBean centralCInfoBean) {
		this.appContext = context;
		this.recorderCallback = bridge;
		this.sessionType = sessionType;

		recordSession = new RecordSession(context, bridge, sessionType);
		// Without USB host support, midiHelper stays null, so mode 1 always reports status false.
		if (MidiDeviceHelper.hasUsbHost(context)) {
			midiHelper = new MidiDeviceHelper(context, bridge.getLifecycle(), recordSession, new MidiDeviceHelper.Callback() {
				@Override
				public void onError(Throwable error) {
					DebugLogger.getInstance().d(ThrowableUtils.getRootCauseMessage(error));
				}

				@Override
				public void onConnected(Object device) {
					// A connect is reported only while the bridge is ready; a disconnect
					// additionally requires mode 1 to be selected.
					if (bridge.isReady()) {
						DebugLogger.getInstance().d("otg onOTGDeviceConnect");
						//{status:true} {status:false}
						bridge.evaluateScript("callbackDatalineStatus", "{status:true}");
					}
				}
				@Override
				public void onDisconnected() {
					if (bridge.isReady() && receiveMode == 1) {
						DebugLogger.getInstance().d("otg onOTGDeviceDisconnect");
						//{status:true} {status:false}
						bridge.evaluateScript("callbackDatalineStatus", "{status:false}");
					}
				}
			});
			// Tries to attach any already-connected device right away.
			midiHelper.reconnect();
		}
	}
	/**
	 * Mode 1 succeeds only with a connected MIDI device: the session becomes the bridge's callback
	 * and MIDI input is enabled. Mode 2 does nothing, and any other mode detaches the session and
	 * reports mode 0. The mode is stored even when the bridge is null or the switch fails. The
	 * choice is saved under last_use_receive_mode only on success with a non-empty callback name,
	 * and bleDeviceAddress is not used.
	 */
	public void switchReceiveMode(int mode, String bleDeviceAddress, String callback) {
		this.receiveMode = mode;
		if (this.recorderCallback == null) {
			return;
		}
		switch (mode) {
			case 1:
				if (MidiDeviceHelper.hasUsbHost(this.appContext)) {
					if (this.midiHelper != null && this.midiHelper.isConnected()) {
						if (this.recordSession == null) {
							recordSession = new RecordSession(appContext,recorderCallback,sessionType);
						}
						recorderCallback.setCallback(recordSession);
						recordSession.midiInputEnabled = true;
						if (!TextUtils.isEmpty(callback)) {
							this.recorderCallback.evaluateScript(callback, "{status:true, mode:1}");
							AppPrefs.getInstance().putObject("last_use_receive_mode",
									new ReceiveModeBean(1,null));
						}
						return;
					}
					if (!TextUtils.isEmpty(callback)) {
						this.recorderCallback.evaluateScript(callback, "{status:false, mode:1}");
						return;
					}
					return;
				}
				if (!TextUtils.isEmpty(callback)) {
					this.recorderCallback.evaluateScript(callback, "{status:false, mode:1}");
					return;
				}
				return;
			case 2:
				break;
			// The session is detached even with no callback name; only the answer and the saved
			// mode need one.
			default:
				this.recorderCallback.setCallback(null);
				if (TextUtils.isEmpty(callback)) {
					return;
				}
				this.recorderCallback.evaluateScript(callback, "{status:true, mode:0}");
				AppPrefs.getInstance().putObject("last_use_receive_mode",
						new ReceiveModeBean(0,null));
				break;
		}
	}
	public void onIdle() {

	}

	public void onBleScan(ReceiveModeBean rsBean) {
		DebugLogger.getInstance().d("ble scan getBleDeviceList");
	}
	public void onDatalineNotice(String result) {
		boolean connected = midiHelper != null && midiHelper.isConnected();
		recorderCallback.evaluateScript(result, connected ? "{status:true}" : "{status:false}");
	}


	public void stopRecording() {
		if (recordSession != null) {
			recordSession.stopRecording();
		}
	}

	/**
	 * Only shows a toast when mode 1 has a connected device; the arguments are not used and
	 * nothing is written.
	 */
	public void writeMidiData(int first, int second) {
		if (this.receiveMode != 2) {
			if (this.receiveMode == 1 && this.midiHelper != null && this.midiHelper.isConnected()) {
				Toaster.showShort("midiHelper写入数据");
			}

		}
	}
}
