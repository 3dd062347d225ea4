/*
 * Turns one named event, its parameters and a snapshot of device details into a JSON payload on
 * the caller's thread, then hands it to a shared bounded thread pool. A pooled task posts the
 * gzip-compressed JSON to the collector and retries a failed post after one-second pauses. It then
 * reports the outcome to the caller's callback on the pool thread. The address depends on
 * Statistics.debug, and the task reads Statistics.context when it runs; with no context it sends
 * nothing and calls no callback.
 */
package com.calsario.sdk.service;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.TrafficStats;

import com.google.gson.Gson;
import com.calsario.sdk.Statistics;
import com.calsario.sdk.model.ApiResponse;
import com.calsario.sdk.model.DeviceInfo;
import com.calsario.sdk.model.EventRecord;
import com.calsario.sdk.model.KeyValue;
import com.calsario.sdk.model.UploadPayload;
import com.calsario.sdk.util.DeviceInfoUtil;
import com.calsario.sdk.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Sends one event at once, apart from the scheduled batch upload of {@link UploadTask}, to its own
 * collector address.
 */
@TargetApi(21)
public class ImmediateUploadTask implements Runnable {

	/**
	 * Receives the final outcome of one upload; msg is always empty in the calls made here.
	 */
	public interface UploadCallback
	{
		void onResult(boolean success,String msg);
	}

	/**
	 * Shared by every upload. Four threads stay alive, and extra threads up to ten start only once
	 * 20 tasks are queued, so the 31st upload in flight at once is rejected. A rejected task is
	 * only logged, and its callback never runs.
	 */
	static ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 10, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(20)
			, new RejectedExecutionHandler() {
		@Override
		public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
			LogUtil.debug("上传的动作过于频繁，请调节上传间隔");
		}
	});


	static {
		// Core threads are kept while idle; only threads above the core count of four end after 60
		// idle seconds.
		executor.allowCoreThreadTimeOut(false);
	}


	UploadCallback listener;

	/**
	 * Takes JSON that is already serialized; the listener may be null, since run checks it before
	 * each call.
	 */
	public ImmediateUploadTask(String json,UploadCallback listener)
	{
		this.json=json;
		this.listener=listener;
	}

	public static void upload(Context context,String action,HashMap<String,String> param,UploadCallback listen)
	{
		// With a null context nothing is queued and the listener is never called; a null param map
		// gives an event with no parameters.
		if(context!=null)
		{
			List<EventRecord> events=new ArrayList<EventRecord>();

			List<KeyValue> params =new ArrayList<KeyValue>();
			if(param!=null)
			{
				Set<Map.Entry<String,String>> set=param.entrySet();
				for(Map.Entry<String,String> o:set)
				{
					KeyValue k=new KeyValue(o.getKey(),o.getValue());
					params.add(k);
				}
			}
			//当前时间戳
			long curtime=System.currentTimeMillis();
			// The event time is the current epoch milliseconds written as a decimal string.
			EventRecord event=new EventRecord(action,String.valueOf(curtime),params);


			events.add(event);

			DeviceInfo info=new DeviceInfo(DeviceInfoUtil.getVersionCode(context),DeviceInfoUtil.getPackageName(context),DeviceInfoUtil.getVersionName(context),DeviceInfoUtil.getLanguage(),
					DeviceInfoUtil.getOsVersion(),DeviceInfoUtil.getModel(),DeviceInfoUtil.getBrand(),DeviceInfoUtil.getSdkVersion(),DeviceInfoUtil.getResolution()
					,DeviceInfoUtil.getAndroidId(context),DeviceInfoUtil.getImei(),DeviceInfoUtil.getChannel(context),DeviceInfoUtil.getCountry(),DeviceInfoUtil.getNetworkType(context)
					,DeviceInfoUtil.getRomVersion(),DeviceInfoUtil.getBluetoothName(context),DeviceInfoUtil.getTimeZone(),DeviceInfoUtil.getUuid());

			UploadPayload payload=new UploadPayload(info,events);

			Gson gson=new Gson();
			// Serializing before queuing fixes the payload at call time; the task only holds the
			// finished string.
			String json=gson.toJson(payload);

			executor.execute(new ImmediateUploadTask(json, listen));


		}
	}

	private String json;

    @Override
    public void run() {
		// Uses the SDK's stored context, not the one given to upload, so a null Statistics.context
		// skips both the post and the callback.
		final Context context= Statistics.context;
		if(context!=null)
		{
			boolean success=false;

			LogUtil.debug("上传的 json 串："+json);


			boolean loop=true;

			// count tracks failures, so at most four posts are made, with a one-second pause after
			// each of the first three failures. For example, four failures give count 4, which
			// ends the loop.
			int count=0;
			while (loop) {
				success = postJson(context, json);
				if (success)
					break;
				else {
					// An interrupt during the pause is only printed; the failure was already
					// counted, so the loop still ends.
					try {
						count++;
						if (count <= 3) {
							Thread.sleep(1000);
						}else
						{
							loop = false;
						}

					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}



			// The callback runs on the pool thread, not on the thread that called upload.
			if(success)
			{
				LogUtil.debug("统计数据上传成功!");

				if(listener!=null)
				{
					listener.onResult(true,"");
				}
			}
			else
			{
				if(listener!=null)
				{
					listener.onResult(false,"");
				}
			}
		}
    }

	/**
	 * Returns true only when the server answers 200 and the body parses to an ApiResponse whose
	 * isSuccess is true. Any other code, an empty or unparsable body, or any exception yields
	 * false.
	 */
	private boolean postJson(Context context, String json) {
		boolean success=false;

		HttpURLConnection connection = null;
		GZIPOutputStream gzipStream = null;
		InputStream inputStream = null;
		ByteArrayOutputStream baos = null;
		try {

			// Tags this thread's socket traffic with 1 so Android's traffic statistics can
			// attribute it.
			TrafficStats.setThreadStatsTag(1);

			connection = openConnection(context);

			connection.setDoOutput(true);
			connection.setDoInput(true);
			// Redirects are not followed, so a 3xx answer counts as a failure.
			connection.setInstanceFollowRedirects(false);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type",
					"application/json; charset=utf-8");
			connection.setRequestProperty("Content-encoding", "gzip");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("charset", "utf-8");
			connection.connect();

			// The body is the gzip of the UTF-8 JSON; closing the stream writes the gzip trailer
			// and ends the request body before the response is read.
			gzipStream = new GZIPOutputStream(connection.getOutputStream());
			gzipStream.write(json.getBytes("UTF-8"));

			gzipStream.flush();
			gzipStream.close();
			// Clearing the reference keeps the later close calls from running on the closed
			// stream.
			gzipStream = null;

			String responseString=null;
			if ( 200==connection.getResponseCode()) {
				byte[] buffer = new byte[1024];
				inputStream = connection.getInputStream();
				// A compressed reply is inflated before it is read.
				if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
					inputStream = new GZIPInputStream(inputStream);
				}

				baos = new ByteArrayOutputStream();
				int n;
				while ((n = inputStream.read(buffer)) != -1) {
					baos.write(buffer, 0, n);
				}
				responseString=baos.toString("UTF-8");
				Gson gson=new Gson();
				ApiResponse response=gson.fromJson(responseString,ApiResponse.class);
				if(response!=null&&response.isSuccess())
				{
					success=true;
				}
				else
				{
					success=false;
				}

			}

			if (gzipStream != null) {
				gzipStream.close();
			}

			// Logs every exchange that reached a response; responseString stays null when the code
			// was not 200.
			LogUtil.debug("respone code:" + connection.getResponseCode()+" msg:"+responseString);


		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (gzipStream != null) {
				try {
					gzipStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (baos != null) {
				try {
					baos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return success;
	}


	/**
	 * Opens a connection without connecting it. The target is the test collector when
	 * Statistics.debug is set, else the production one, with 20-second connect and read timeouts.
	 */
	public static HttpURLConnection openConnection(Context context) throws IOException {

		String prodUrl="https://collector.example/api/stats/log";//正式线上地址
		String testUrl="https://collector.example/api/stats-test/log";//测试地址

		String url=Statistics.debug?testUrl:prodUrl;

		HttpURLConnection connection = (HttpURLConnection) new URL(url)
				.openConnection();

        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);

        return connection;
    }



}
