package com.ixtavio.chinesemusic.fulloffline;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the device does for the app in a test: bound services hand over their binders, started
 * services receive their intents, media files exist, external storage is mounted, and a local HTTP
 * server stands for the web.
 */
final class Host
{
	static AudioService audio;
	static AudioCacheService cache;

	private Host()
	{
	}

	/**
	 * Creates the two bound services and tells Robolectric their binders; media play for 1.5 s.
	 * The support library's broadcast manager outlives a test: a new one drops old receivers.
	 * Robolectric's storage is "removed" until set; the screens' arrays are the app's own.
	 */
	static void start()
	{
		try
		{
			Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
			broadcastManager.setAccessible(true);
			broadcastManager.set(null, null);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1500, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TrackArrays.clear();
		Application app = RuntimeEnvironment.getApplication();
		audio = Robolectric.setupService(AudioService.class);
		cache = Robolectric.setupService(AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.ixtavio.chinesemusic.fulloffline.audio.action.START", null, app, AudioService.class),
				new ComponentName(app, AudioService.class), audio.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.ixtavio.chinesemusic.fulloffline.AudioCache.action.START", null, app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));
	}

	/** Delivers every intent the app started: to the bound service, or to a new IntentService. */
	@SuppressWarnings("unchecked")
	static void runStartedServices() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			Service bound = (type == AudioService.class ? audio : type == AudioCacheService.class ? cache : null);
			if (bound != null)
				bound.onStartCommand(intent, 0, 1);
			else
				Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
			idle();
		}
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs started services and the main looper until the condition holds (10 s at most). */
	static void await(Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while (true)
		{
			runStartedServices();
			idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not met in time");
			Thread.sleep(20);
		}
	}

	/** A server on 127.0.0.1 answering path with the given status, type and body. */
	static HttpServer serve(String path, int status, String type, byte[] body) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().add("Content-Type", type);
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	static String url(HttpServer server, String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}
}
