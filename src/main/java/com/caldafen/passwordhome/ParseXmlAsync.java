/*
 * Runs in the background to read an XML document from a URL, the app's assets or an xml folder
 * under the app's storage data path, parse it with SAX, and record on the application object
 * whether a newer app version is listed. The constructor fixes the source kind and name, and
 * doInBackground does all the work. Because doInBackground returns null and onPostExecute is
 * empty, callers see the outcome only through the application's last-version-check text and
 * new-version flag.
 */
package com.caldafen.passwordhome;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class ParseXmlAsync extends AsyncTask<String, String, String>{
	private Context context;
	private MyApplication app;
	
	//1 http 2 assets 0 sdcard
	private int sourceNo;
	/**
	 * Holds a URL, an asset path or a bare file name under the xml folder, depending on sourceNo.
	 */
	private String sourceString;
		
	public ParseXmlAsync(MyApplication application,Context c,int sourceNo,String sourceString){
		this.app=application;
		this.sourceNo=sourceNo;
		this.sourceString=sourceString;
		this.context=c;
	}
	
	@Override
	protected String doInBackground(String... params) {
		//parse xml
		InputSource is = null;
		try {
			
			// If sourceNo matches no case, is stays null, parse throws, and the generic catch
			// records the error text.
			switch (sourceNo) {
			case Msg.I_XML_FROM_URL:
				int networkStatus=Msg.getNetworkStatus(this.context);
				// With network status 0, a string resource is stored as the check text and parsing
				// is skipped; finally still runs with is null.
				if (networkStatus==0){
					this.app.setLastVersionCheck(this.context.getString(R.string.text_106));
					return null;
				}else{
					URL url = new URL(sourceString);
					is =new InputSource(url.openStream()); 
				}
				break;
			case Msg.I_XML_FROM_ASSETS:
				is = new InputSource(this.context.getAssets().open(sourceString));
				break;
			case Msg.I_XML_FROM_SD:
				String inputFileName =  FileUtils.getSdcardDataPath(this.app)+File.separator+"xml"+File.separator+sourceString;				
				File inputFile=new File(inputFileName);
				FileInputStream inputFileStream = new FileInputStream(inputFile);
				is = new InputSource(inputFileStream);				
				break;
			}
			SAXParserFactory saxPF = SAXParserFactory.newInstance();
			//不解析外部实体
			try {
				// External entities are switched off; if the factory rejects either feature, the
				// error is ignored and parsing goes ahead.
				saxPF.setFeature("http://xml.org/sax/features/external-general-entities", false);
				saxPF.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ex) {
			}
			SAXParser saxP = saxPF.newSAXParser();
			XMLReader xmlR = saxP.getXMLReader();
			XmlContentHandler xmlNH = new XmlContentHandler();
			xmlR.setContentHandler(xmlNH);
			xmlR.parse(is);
			List<ParsedDataSet> rsList= xmlNH.getParsedData();
			for(ParsedDataSet dataSet : rsList){ 
				String parentTag=dataSet.getParentTag();
				// Each Versions entry overwrites the result of the one before, so the last one
				// wins; an unparsable code stays 0. With code "12" against a current code of 11,
				// the version name is stored and the flag is set to true.
				if (parentTag.equals("Versions")){
					int numVersionCode=0;
					try {
						numVersionCode=Integer.parseInt(dataSet.getVersionCode());
					} catch (Exception ex) {
						
					}
					if (numVersionCode > this.app.getCurrentVersionCode()) {
						this.app.setLastVersionCheck(dataSet.getVersionName());
						//发现新版本更新
						this.app.setHasNewVersion(true);						
					}
		        	else{
		        		this.app.setLastVersionCheck(this.app.getCurrentVersionName());
		        		this.app.setHasNewVersion(false);
		        	}
				}
			}
		} catch (NullPointerException e) {
			// Any failure stores the same string resource, so the cause is not kept.
			this.app.setLastVersionCheck(this.context.getString(R.string.text_105));
		} catch (Exception e) {
			this.app.setLastVersionCheck(this.context.getString(R.string.text_105));
		} finally {
			try {
				// Closing the byte stream releases the URL, asset or file stream opened above.
				if (is != null) is.getByteStream().close();
			} catch (Exception e) {
			}
		}
		return null;
	}

	@Override  
	protected void onPostExecute(String result){ 
	}   

}
