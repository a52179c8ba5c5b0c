/*
 * Handles each queued intent on the IntentService worker thread, one at a time. It downloads the
 * feed at the intent's URL, streams the XML through XmlStreamParser handlers into a FeedWriter,
 * and broadcasts FEED_STARTING before the work and FEED_PROCESSED after it. Each run stores a
 * per-channel refresh date in shared preferences. After a successful parse it can delete that
 * channel's items whose last_update is earlier than the stored date. Flickr feeds take a separate
 * path with only the RSS handler, media forced on and redirects off. Other feeds have their first
 * 1024 bytes sniffed to choose the RDF, RSS and Atom handlers. Errors become toasts posted through
 * a Handler created in onCreate, and onDestroy flags any running parser through the static
 * activeParser.
 */
package com.mivorio.dev335074.app381999;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.xmlstream.parser.XmlParseException;
import com.xmlstream.parser.XmlStreamParser;
import com.xmlstream.parser.handler.ElementHandler;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;

public class RssService extends IntentService
{
	/**
	 * Overwritten from CHANNEL_ID on every run that has extras; Bundle.getLong yields 0 when the
	 * key is absent, so the -1 only lasts until the first such intent.
	 */
	private long channelId = -1;
	/**
	 * Reset to "" at the start of each run; Bundle.getString can then set it to null when URL is
	 * missing, which the Pinterest check guards against.
	 */
	private String feedUrl = "";
	/**
	 * Read by showToast; it is null before onCreate, and in that state messages are dropped rather
	 * than shown.
	 */
	private WeakReference<Handler> uiHandlerRef = null;
	// The only strong reference to the handler that uiHandlerRef names: without it the handler
	// could be collected and the toasts lost.
	private Handler uiHandler;
	private FeedWriter feedWriter = null;
	/**
	 * Static so that onDestroy can reach the parser that onHandleIntent is running; it is set just
	 * before each parse and cleared at the end of the run.
	 */
	private static XmlStreamParser<FeedWriter> activeParser;
	private FeedParserFactory feedParsers = new FeedParserFactory();
	
	/**
	 * Static counter that is raised when a feed starts and lowered after endUpdate; FEED_PROCESSED
	 * is broadcast only when it is back at 0.
	 */
	private static int activeFeedCount = 0;
	
	public RssService()
	{
		// IntentService uses this name for its worker thread.
		super("RssService");
	}
	
	private void showToast(String message)
	{
		// onHandleIntent runs off the main thread, so the toast is posted to the main-thread
		// Handler instead of being shown directly.
		if (uiHandlerRef != null)
		{
			Handler uiHandler = uiHandlerRef.get();
			if (uiHandler != null)
			{
				uiHandler.post(new ToastRunnable(message));
			}
		}
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// A Handler built with no arguments binds to the current thread's looper, and a service's
		// onCreate runs on the main thread, so posted toasts run there.
		uiHandler = new Handler();
		uiHandlerRef = new WeakReference<Handler>(uiHandler);
	}
	
	@Override
	public void onDestroy()
	{
		if (activeParser != null)
		{
			// Clears the running flag on a parser that may still be working on the worker thread,
			// then drops the static reference.
			activeParser.running = false;
			activeParser = null;
		}
		super.onDestroy();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onHandleIntent(Intent intent)
	{
		Bundle extras = intent.getExtras();
		feedUrl = "";
		// Without extras nothing happens: no broadcasts, no counter change and no date is saved.
		if (extras != null)
		{
			channelId = extras.getLong("CHANNEL_ID");
			feedUrl = extras.getString("URL");
			boolean loadMedia = extras.getBoolean("MEDIA_SUPPORT");
			
			// send intent to say we are starting to get feed for the channel_id
			Intent intentStarting = new Intent();
			intentStarting.setAction("com.mivorio.dev335074.app381999.intent.action.FEED_STARTING");
			intentStarting.addCategory(Intent.CATEGORY_DEFAULT);
			intentStarting.putExtra("URL", feedUrl);
			intentStarting.putExtra("STARTING", true);
			sendBroadcast(intentStarting);
			
			activeFeedCount++;
			// save the refresh date for this feed
			String refreshDate = DateUtils.getCurrentDateString();
			// refreshDate is taken before the download and stored under the channel id as the key
			// (channel 42 gives key "42"); it is later reused as the cutoff for deleting stale
			// items.
			String prefsFile = "com.mivorio.dev335074.app381999.RssRefreshDates";
			String channelIdString = String.valueOf(channelId);
			SharedPreferences sharedPrefs = getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
			if (sharedPrefs != null)
			{
				SharedPreferences.Editor editor = sharedPrefs.edit();
				if (editor != null)
				{
					editor.putString(channelIdString, refreshDate);
					// commit writes synchronously, so the date is saved before the fetch and stays
					// saved even if the fetch fails.
					editor.commit();
				}
			}
			boolean isFlickr = extras.getBoolean("FLICKR_ACTIVITY", false);
			// Set once the feed has been parsed without an error; only then may items missing from it go.
			boolean feedRead = false;
			
			// do stuff to get the feed
			if (!isFlickr)
			{
				// determine if this is a pinterest site
				final String pinterestUrl = "www.pinterest.com";
				boolean isPinterest = ((feedUrl != null) && (!feedUrl.equals("")) && (feedUrl.contains(pinterestUrl)));
				
				ContentResolver contentResolver = getContentResolver();
				feedWriter = new FeedWriter(contentResolver, channelId, loadMedia, isPinterest);
				// Paired with the endUpdate that follows both branches; every exception caught
				// below still lets that endUpdate run.
				feedWriter.beginUpdate();
				
				System.setProperty("httpclient.useragent", "Mozilla/5.0 (com.mivorio.dev335074.app381999)");
				HttpClient httpclient = new DefaultHttpClient();
				HttpParams params = httpclient.getParams();
				try
				{
					HttpGet httpRequest = new HttpGet(feedUrl);
					// Read timeout of 10000 ms, which is 10 seconds.
					params.setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
					params.setParameter(CoreProtocolPNames.USER_AGENT, "Mozilla/5.0 (com.mivorio.dev335074.app381999)");
					HttpClientParams.setRedirecting(params, true);
					HttpResponse httpResponse = httpclient.execute(httpRequest);
					InputStream inputStream = httpResponse.getEntity().getContent();
					
					// BEGIN: See if we received a GZIP Encoded Response
					Header encodingHeader = httpResponse.getFirstHeader("Content-Encoding");
					if ((encodingHeader != null) && (encodingHeader.getValue().equalsIgnoreCase("gzip")))
					{
						inputStream = new GZIPInputStream(inputStream);
					}
					// END: See if we received a GZIP Encoded Response
					
					PushbackInputStream pbInput = null;
					try
					{
						// The pushback capacity of 1024 matches the sniff buffer below, so every
						// byte read there can be pushed back.
						pbInput = new PushbackInputStream(new SkipFixInputStream(inputStream), 1024);
						
						// See which of RDF, ATOM and/or RSS the start of the feed names
						boolean loadRdf = true;
						boolean loadAtom = true;
						boolean loadRss = true;
						{
							byte[] fileBuffer = new byte[1024];
							// read may return fewer than 1024 bytes or -1, and the String is built
							// from the whole buffer, so only tags within the first read chunk are
							// detected.
							int readBytes = pbInput.read(fileBuffer);
							String startOfFile = new String(fileBuffer);
							loadRdf = startOfFile.contains("<rdf:RDF");
							loadAtom = startOfFile.contains("<feed");
							loadRss = startOfFile.contains("<rss");
							if (readBytes > 0)
							{
								// Returns exactly the bytes read, so the parser starts from the
								// first byte of the feed; for example, a prolog followed by "<rss
								// version=" sets only loadRss.
								pbInput.unread(fileBuffer, 0, readBytes);
							}
						}
						// none recognized: try it as RSS and Atom
						if (!loadRdf && !loadAtom && !loadRss)
						{
							// A start that names none of the three formats, for example a long
							// comment before the root tag, falls back to both the RSS and the Atom
							// handlers.
							loadAtom = loadRss = true;
						}
						
						// Run the Parser
						List<ElementHandler> handlers = new ArrayList<ElementHandler>();
						// Add handlers for Types of Feeds
						if (loadRdf)
						{
							feedParsers.addHandler(handlers, new com.mivorio.dev335074.app381999.FeedParserFactory.RdfFeedHandler(), loadMedia, true);
							feedParsers.addHandler(handlers, new com.mivorio.dev335074.app381999.FeedParserFactory.RdfItemHandler(), loadMedia, true);
						}
						if (loadRss)
						{
							feedParsers.addHandler(handlers, new com.mivorio.dev335074.app381999.FeedParserFactory.RssFeedHandler(loadMedia), loadMedia, true);
						}
						if (loadAtom)
						{
							feedParsers.addHandler(handlers, new com.mivorio.dev335074.app381999.FeedParserFactory.AtomFeedHandler(), loadMedia, true);
						}
						
						ElementHandler[] parsers = new ElementHandler[handlers.size()];
						handlers.toArray(parsers);
						
						activeParser = new XmlStreamParser<FeedWriter>(parsers);
						activeParser.parse(pbInput, feedWriter);
						// Reached only when parse returns normally; every exception above leaves
						// feedRead false.
						feedRead = true;
					}
					catch (XmlParseException xmle)
					{
						showToast(getString(R.string.error_parsing_xml));
					}
					catch (Exception e)
					{
						// any other read or parse failure also leaves the feed unread
						showToast(getString(R.string.error_parsing_xml));
					}
					finally
					{
						if (pbInput != null)
						{
							pbInput.close();
						}
						// The raw stream is closed separately so that it is released even when the
						// PushbackInputStream was never built.
						inputStream.close();
					}
				}
				catch (UnknownHostException ouh)
				{
					// Must stay before the IOException catch, because UnknownHostException is a
					// subclass of it and would otherwise be shadowed.
					showToast(getString(R.string.unable_to_resolve_host));
				}
				catch (IOException ioe)
				{
					showToast(ioe.getMessage());
				}
				catch (IllegalArgumentException iae)
				{
					showToast(iae.getMessage());
				}
				catch (IllegalStateException ise)
				{
					showToast(getString(R.string.invalid_url_unable_to_process_data));
				}
				finally
				{
					// A fresh DefaultHttpClient is made for each intent, and its connections are
					// released here whatever the outcome.
					httpclient.getConnectionManager().shutdown();
				}
			}
			else
			{
				ContentResolver contentResolver = getContentResolver();
				// Media is always on for Flickr and the Pinterest flag is always off, whatever the
				// extras hold.
				feedWriter = new FeedWriter(contentResolver, channelId, true, false);
				feedWriter.beginUpdate();
				
				System.setProperty("httpclient.useragent", "com.mivorio.dev335074.app381999");
				HttpClient httpclient = new DefaultHttpClient();
				HttpParams params = httpclient.getParams();
				try
				{
					HttpGet httpRequest = new HttpGet(feedUrl);
					params.setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
					// Unlike the general path, redirects are not followed, and only the system
					// property sets the user agent.
					HttpClientParams.setRedirecting(params, false);
					HttpResponse httpResponse = httpclient.execute(httpRequest);
					InputStream inputStream = httpResponse.getEntity().getContent();
					
					// BEGIN: See if we received a GZIP Encoded Response
					Header encodingHeader = httpResponse.getFirstHeader("Content-Encoding");
					if ((encodingHeader != null) && (encodingHeader.getValue().equalsIgnoreCase("gzip")))
					{
						inputStream = new GZIPInputStream(inputStream);
					}
					// END: See if we received a GZIP Encoded Response
					
					PushbackInputStream pbInput = null;
					try
					{
						// No SkipFixInputStream and no format sniffing; the single RSS handler
						// below reads the stream from its start.
						pbInput = new PushbackInputStream(inputStream, 1024);
						
						// Run the Parser
						List<ElementHandler> handlers = new ArrayList<ElementHandler>();
						
						// Add handlers for Types of Feeds
						feedParsers.addHandler(handlers, new com.mivorio.dev335074.app381999.FeedParserFactory.RssFeedHandler(true), true, false);
						
						ElementHandler[] parsers = new ElementHandler[handlers.size()];
						handlers.toArray(parsers);
						
						activeParser = new XmlStreamParser<FeedWriter>(parsers);
						activeParser.parse(pbInput, feedWriter);
						feedRead = true;
					}
					catch (XmlParseException xmle)
					{
						showToast(getString(R.string.error_parsing_xml));
					}
					catch (Exception e)
					{
						// any other read or parse failure also leaves the feed unread
						showToast(getString(R.string.error_parsing_xml));
					}
					finally
					{
						if (pbInput != null)
						{
							pbInput.close();
						}
						inputStream.close();
					}
				}
				catch (UnknownHostException ouh)
				{
					showToast(getString(R.string.unable_to_resolve_host));
				}
				catch (IOException ioe)
				{
					showToast(ioe.getMessage());
				}
				catch (IllegalArgumentException iae)
				{
					showToast(iae.getMessage());
				}
				catch (IllegalStateException ise)
				{
					showToast(getString(R.string.invalid_url_unable_to_process_data));
				}
				finally
				{
					httpclient.getConnectionManager().shutdown();
				}
			}
			
			feedWriter.endUpdate();
			activeFeedCount--;

			// see if we should we delete items not in feed
			if (feedRead && extras.getBoolean("REMOVE_ITEMS_NOT_IN_FEED", false))
			{
				ContentResolver contentResolver = getContentResolver();
				String selection = "channel_id= ? AND last_update < ?";
				String[] selectionArgs = new String[] { String.valueOf(channelId), refreshDate };
				contentResolver.delete(RssContract.ItemContract.CONTENT_URI, selection, selectionArgs);
			}
			
			// FEED_PROCESSED goes out only when the counter has dropped back to 0.
			if (activeFeedCount == 0)
			{
				// send intent to say we are done
				Intent intentFinished = new Intent();
				intentFinished.setAction("com.mivorio.dev335074.app381999.intent.action.FEED_PROCESSED");
				intentFinished.addCategory(Intent.CATEGORY_DEFAULT);
				intentFinished.putExtra("URL", feedUrl);
				intentFinished.putExtra("STARTING", false);
				sendBroadcast(intentFinished);
			}
			
			if (activeParser != null)
			{
				// Clearing the reference here keeps onDestroy from flagging a parser that has
				// already finished.
				activeParser = null;
			}
		}
	}
	
	final class ToastRunnable implements Runnable
	{
		String message;
		
		public ToastRunnable(String message)
		{
			this.message = message;
		}
		
		public final void run()
		{
			// Uses the service as the Context and runs on the main thread through uiHandler.
			Toast.makeText(RssService.this, message, Toast.LENGTH_SHORT).show();
		}
	}
	
	// skips fully: when the wrapped stream skips nothing, a single byte is read instead
	static final class SkipFixInputStream
		extends FilterInputStream
	{
		public SkipFixInputStream(InputStream stream)
		{
			super(stream);
		}
		
		/**
		 * For example, skip(3) over a stream whose skip always returns 0 and which has 2 bytes
		 * left reads both bytes one at a time, gets -1 on the third read and returns 2.
		 */
		public final long skip(long byteCount)
			throws IOException
		{
			long skipped = 0L;
			long step;
			for (; skipped < byteCount; skipped += step)
			{
				step = this.in.skip(byteCount - skipped);
				if (step == 0L)
				{
					if (read() < 0)
					{
						break;
					}
					step = 1L;
				}
			}
			return skipped;
		}
	}
}
