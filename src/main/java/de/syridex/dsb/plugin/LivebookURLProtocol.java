/*
 * Cordova plugin that lets the web content load, open, share and print resources packed in
 * per-document zip archives, each stored in the app's files directory under a UUID name. The path
 * handler answers WebView requests whose path starts with such a UUID straight from the zip,
 * looking up the entry under the masked name that encode produces. The open action hands the file
 * to other apps through LivebookContentProvider's content URIs, first for viewing and otherwise
 * for sending, limited to fixed package lists. The print action decodes a page image from a zip
 * and passes it to the system print dialog.
 */
package de.syridex.dsb.plugin;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcelable;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.print.PrintHelper;
import androidx.webkit.WebViewAssetLoader;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPluginPathHandler;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class LivebookURLProtocol extends CordovaPlugin {

	private WebView webViewPrint;
	private String cordovaBaseUrl ;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		cordovaBaseUrl = "https://"+ preferences.getString("hostname", "localhost") +"/" ;
		Log.d("LIVEBOOK", "injected livebook protocol, baseUrl: " + cordovaBaseUrl) ;
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException{
		if("openDocumentInteractionController".equals(action)){
			return handleOpenDocument(args, callbackContext);
		}
		else if("openPrintInteractionController".equals(action)){
			return handlePrint(args, callbackContext);
		}
		// Unknown actions return false so Cordova treats them as not handled.
		return false ;
	}


	/**
	 * args[0] is the page's URL; a missing or undecodable image gives an error callback, and true
	 * is returned either way because the action was handled.
	 */
	private boolean handlePrint(JSONArray args, CallbackContext callbackContext) throws JSONException
	{
		String filePath = args.getString(0) ;
		PrintHelper printHelper = new PrintHelper(cordova.getActivity());
		printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
		Bitmap imgToPrint = readPageImageFromZip(filePath);
		if(imgToPrint == null){
			callbackContext.error("page image not found: " + filePath);
			return true ;
		}
		printHelper.printBitmap("Dokument", imgToPrint);
		callbackContext.success();
		return true ;
	}

	private Bitmap readPageImageFromZip(String filePath) {
		filePath = filePath.replaceFirst(cordovaBaseUrl, "");
		String uuid = filePath.split("/")[0];
		String resource = filePath.replaceFirst(uuid + "/", "");
		String zipPath = cordova.getActivity().getFilesDir().getPath() + File.separator + uuid;

		if(new File(zipPath).exists()){
			try (ZipFile zip = new ZipFile(zipPath)) {

				ZipEntry entry = zip.getEntry(encode(resource));

				if(entry != null){
					// Decoding finishes before try-with-resources closes the zip; BitmapFactory
					// returns null for data it cannot decode.
					return BitmapFactory.decodeStream(zip.getInputStream(entry));
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		return null;
	}

	private boolean handleOpenDocument(JSONArray args, CallbackContext callbackContext) throws JSONException{

		// Packages accepted for viewing; the sender list below adds one more package for
		// ACTION_SEND.
		List<String> pdfApp = new ArrayList<String>();
		pdfApp.add("com.adobe.reader");
		pdfApp.add("com.microsoft.office.word");
		pdfApp.add("com.microsoft.office.powerpoint");
		pdfApp.add("com.microsoft.office.excel");

		List<String> senderApp = new ArrayList<>() ;
		senderApp.addAll(pdfApp) ;
		senderApp.add("com.google.android.apps.docs") ;

		String filePath = args.getString(0) ;

		String shareUri = LivebookContentProvider.CONTENT_URI + filePath.replaceFirst("https://livebook/", "");
		String mimeType = LivebookURLProtocol.getMimeTypeFromPath(filePath) ;

		String type = filePath ;
		int n = type.lastIndexOf('.');
		if(n != -1) {
			type = type.substring(n+1);
		}

		PackageManager packageManager = cordova.getActivity().getPackageManager();

		Intent viewIntent = new Intent();
		viewIntent.setAction(Intent.ACTION_VIEW);
		viewIntent.setDataAndType(Uri.parse(shareUri), mimeType);
		viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		List<ResolveInfo> resInfoList = packageManager.queryIntentActivities(viewIntent,
				PackageManager.MATCH_DEFAULT_ONLY);

		List<Intent> viewers = new ArrayList<>();
		// Only activities from accepted packages are kept, each as an explicit intent for its
		// package.
		for (ResolveInfo resolveInfo : resInfoList) {
			String packageName = resolveInfo.activityInfo.packageName;
			if(pdfApp.contains(packageName)){
				Intent viewerIntent = new Intent(Intent.ACTION_VIEW);
				viewerIntent.setDataAndType(Uri.parse(shareUri), mimeType);
				viewerIntent.setPackage(packageName);
				viewers.add(viewerIntent);
			}
		}


		// The last viewer becomes the chooser's main intent and the rest are initial intents, so
		// with one viewer the array is empty; the title uses the uppercased extension, e.g.
		// "PDF-Datei öffnen mit" for "a.pdf".
		if (viewers.size() > 0) {
			Intent chooserIntent = Intent.createChooser(viewers.remove(viewers.size() - 1),
					type.toUpperCase() + "-Datei öffnen mit");
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, viewers.toArray(new Parcelable[]{}));
			cordova.getActivity().startActivity(chooserIntent);
		} else {

			// find intent senden
			Intent sendIntent = new Intent();
			// Used only when no accepted viewer is installed; the same filtering then runs against
			// senderApp.
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(shareUri));
			sendIntent.setType(mimeType);
			sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			List<ResolveInfo> resInfoListSend = packageManager.queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);

			// find intent senden in app
			List<Intent> senders = new ArrayList<>();
			for (ResolveInfo resolveInfo : resInfoListSend) {
				String packageName = resolveInfo.activityInfo.packageName;

				if(senderApp.contains(packageName)){
					Intent senderIntent = new Intent(Intent.ACTION_SEND);
					senderIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(shareUri));
					senderIntent.setType(mimeType);
					senderIntent.setPackage(packageName);
					senders.add(senderIntent);
				}
			}
			// No accepted app for viewing or sending gives an error callback, yet true since the
			// action was handled.
			if (senders.isEmpty()) {
				callbackContext.error("no app found for " + mimeType);
				return true ;
			}
			Intent chooserIntentSender = Intent.createChooser(senders.remove(senders.size() - 1),
					type.toUpperCase() + "-Datei senden an");
			chooserIntentSender.putExtra(Intent.EXTRA_INITIAL_INTENTS, senders.toArray(new Parcelable[]{}));
			cordova.getActivity().startActivity(chooserIntentSender);
		}

		// Success means only that a chooser was started, not that an app opened the file.
		callbackContext.success();
		return true ;

	}

	@Override
	public CordovaPluginPathHandler getPathHandler() {

		return new CordovaPluginPathHandler(new WebViewAssetLoader.PathHandler(){

			@Override
			public WebResourceResponse handle(String path) {
				// Only paths starting with a UUID-shaped segment (8-4-4-4-12 alphanumerics) and a
				// slash are handled; null means this handler does not answer the request.
				if(!path.matches("[a-zA-Z0-9]{8}(-[a-zA-Z0-9]{4}){3}-[a-zA-Z0-9]{12}/.*")) return null;
				try {
					String uuid = path.split("/")[0];
					String resource = path.replaceFirst(uuid + "/", "");
					// The resource is percent-decoded before masking, so "a%20b.png" is looked up
					// as "a b.png".
					resource = URLDecoder.decode(resource, "UTF-8");
					String zipPath = cordova.getActivity().getFilesDir().getPath() + File.separator + uuid;
					if(new File(zipPath).exists()){
						ZipFile zip = new ZipFile(zipPath);
						// entry names inside the zip are stored with masked characters
						ZipEntry entry = zip.getEntry(encode(resource));
						if(entry != null){
							String mime = LivebookURLProtocol.getMimeTypeFromPath(resource);
							// The WebView reads and closes the entry stream itself, and with it the zip.
							return new WebResourceResponse(mime, "utf-8", openEntry(zip, entry));
						}
						// Closed here only when the entry is missing; otherwise the response
						// stream owns the zip.
						zip.close();
					} else {
						Log.d("LIVEBOOK", "zip file not found: "+zipPath);
					}
				}catch(Exception e){
					Log.e("LIVEBOOK", "error reading url "+path+": "+e.getMessage(), e);
				}
				return null;
			}
		});
	}

	// The entry's stream closes its zip file when it is closed.
	static InputStream openEntry(final ZipFile zip, ZipEntry entry) throws IOException {
		return new FilterInputStream(zip.getInputStream(entry)) {
			@Override
			public void close() throws IOException {
				super.close();
				zip.close();
			}
		};
	}

	/**
	 * Uses the text after the last dot, lowercased; with no dot the whole path is tried as an
	 * extension. "3ga" and "js" are mapped here, others go to MimeTypeMap, which gives null for
	 * unknown ones.
	 */
	public static String getMimeTypeFromPath(String path) {
		String type = path;
		int n = type.lastIndexOf('.');
		if(n != -1) {
			type = type.substring(n+1);
		}

		type = type.toLowerCase(Locale.getDefault());

		if(type.equals("3ga")){
			return "audio/3gpp" ;
		}

		if(type.equals("js")) {
			return "text/javascript" ;
		}

		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(type);
	}


	/**
	 * Substitution table for encode: indices 0 to 25 stand for 'a' to 'z', 26 to 51 for 'A' to
	 * 'Z', and fixed indices give the prefix and the '/' pair.
	 */
	private static final String TARGET_CHARS	= "SPmiRCHyOoYuhqrDpJWzFjKIAwBGLvnVUMfxQalgtdZbeNcksXET" ;

	// masks a resource name the way entries are named inside the zip files (reversed, each char substituted)
	public static String encode(String unescaped)
	{
		// Null and empty input are returned as is, without the prefix.
		if ((null == unescaped) || unescaped.isEmpty())
			return unescaped ;
		StringBuilder escaped = new StringBuilder(unescaped.length()*2+2);
		escaped.append(TARGET_CHARS.charAt(12)).append(TARGET_CHARS.charAt(24)) ;
		// Walks from the last char to the first, so output is reversed and n chars give 2n+2; e.g.
		// "a/B" yields the prefix, then '/' and table[27] for 'B', table[16] and table[32] for
		// '/', then '/' and table[0] for 'a'.
		for (int i = unescaped.length(); --i >= 0;)
		{
			char c = unescaped.charAt(i);
			// Every char except '/' is written as a '/' followed by its substitute; digits, '.'
			// and other chars stand for themselves.
			if (c == '/')
				escaped.append(TARGET_CHARS.charAt(16)).append(TARGET_CHARS.charAt(32)) ;
			else if (c >= 'a' && c <= 'z')
				escaped.append('/').append(TARGET_CHARS.charAt(c-'a')) ;
			else if (c >= 'A' && c <= 'Z')
				escaped.append('/').append(TARGET_CHARS.charAt(c-'A'+26)) ;
			else
				escaped.append('/').append(c) ;
		}
		return escaped.toString() ;
	}



}
