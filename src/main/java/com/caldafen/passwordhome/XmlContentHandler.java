package com.caldafen.passwordhome;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a version list: for each element that holds versionCode and versionName children, one
 * ParsedDataSet whose parentTag is that element's name.
 */
public class XmlContentHandler extends DefaultHandler {
	private final List<ParsedDataSet> parsedData = new ArrayList<ParsedDataSet>();
	// open elements, each with the data set it would become
	private final List<String> tags = new ArrayList<String>();
	private final List<ParsedDataSet> sets = new ArrayList<ParsedDataSet>();
	private final StringBuilder text = new StringBuilder();

	public List<ParsedDataSet> getParsedData() {
		return parsedData;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		tags.add(qName);
		sets.add(null);
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		int last = tags.size() - 1;
		ParsedDataSet own = sets.remove(last);
		tags.remove(last);
		if (own != null) parsedData.add(own);
		if (last == 0) return;
		boolean isCode = qName.equalsIgnoreCase("versionCode");
		if (isCode || qName.equalsIgnoreCase("versionName")) {
			ParsedDataSet parent = sets.get(last - 1);
			if (parent == null) {
				parent = new ParsedDataSet(tags.get(last - 1));
				sets.set(last - 1, parent);
			}
			if (isCode) parent.setVersionCode(text.toString());
			else parent.setVersionName(text.toString());
		}
		text.setLength(0);
	}
}
