package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HtmlParser {
	private static Logger logger = Logger.getLogger(HtmlParser.class.getName());
	private static HtmlParser parser = null;

	public static HtmlParser getInstance() throws Exception {
		parser = new HtmlParser();
		return parser;
	}

	/**
	 * Constructs list of inline image urls from given html string
	 * 
	 * @param content html content
	 * @return list of inline image urls whose paths resolve inside the inline image folders
	 */
	public ArrayList<String> getInlineImageUrls(String content) {
		ArrayList<String> imageUrls = new ArrayList<>();
		try {
			Document htmlDoc = Jsoup.parse(content);
			Elements imageElements = htmlDoc.getElementsByTag("img");
			String rootDir = new File(SDDataManager.getInstance().getRootDir()).getCanonicalPath();
			// Both prefixes end with a separator, so a sibling folder such as "inlineimagesX"
			// never matches.
			String inlineImagesPath = rootDir + File.separator + "inlineimages" + File.separator;
			String inlinePath = rootDir + File.separator + "inline" + File.separator;
			logger.log(Level.FINE, "inlineImagesPath :: {0} & inlinePath ::{1}",
			           new String[]{inlineImagesPath, inlinePath});
			for (Element image : imageElements) {
				String imageSrc = image.attr("src");
				// Only srcs containing "inlineimages" are checked; all other images are never
				// returned.
				if (imageSrc.indexOf("inlineimages") >= 0) {
					// The src is resolved against the parent of the working directory, and the
					// canonical form collapses "..", so a src like "inlineimages/../../x" falls
					// outside both folders and is rejected.
					String fileName = ".." + File.separator + imageSrc;
					String srcPath = new File(fileName).getCanonicalPath();
					logger.log(Level.FINE, "Image path ::{0}", srcPath);
					if (srcPath.startsWith(inlineImagesPath) || srcPath.startsWith(inlinePath)) {
						imageUrls.add(imageSrc);
					} else {
						logger.log(
						    Level.INFO, "Failed to add inline image - src ::{0} whose canonical path ::{1}",
						    new String[]{imageSrc, srcPath}
						);
					}
				}
			}
		} catch (Exception ex) {
			// On any failure, the URLs collected so far are still returned.
			ex.printStackTrace();
		}
		return imageUrls;
	}

	/**
	 * Removes the path before the inline folder from image src
	 * 
	 * @param content html content
	 * @return html content with corrected image urls
	 */
	public String fixImageUrls(String content) {
		Document htmlDoc = Jsoup.parse(content);
		Elements imageElements = htmlDoc.getElementsByTag("img");
		logger.log(Level.FINE, "Source : {0}", new Object[]{content});
		for (Element image : imageElements) {
			String imageSrc = image.attr("src");
			if (imageSrc.indexOf("inline") > 0) {
				String correctedSrc = imageSrc.substring(imageSrc.indexOf("inline") - 1);
				// This replaces every occurrence in the raw text, not just this attribute.
				content = content.replace(imageSrc, correctedSrc);
			}
		}
		logger.log(Level.FINE, "Corrected : {0}", new Object[]{content});
		return content;
	}

	/**
	 * Disables the clickable action in anchor tag for the given url
	 * 
	 * @param htmlContent html content
	 * @param hrefUrl url whose anchors are disabled
	 * @return modified html content
	 */
	public String disableClickableActionForAnchorTag(String htmlContent, String hrefUrl) {
		Document htmlDoc = Jsoup.parse(htmlContent);
		Elements links = htmlDoc.select("a[href]");
		for (Element link : links) {
			logger.log(Level.FINE, "Link : {0}", link);
			if (link.attr("href").equals(hrefUrl)) {
				link.removeAttr("href");
				StringBuilder attr = new StringBuilder(link.attr("style"));
				if (attr.length() > 0 && !attr.toString().trim().endsWith(";")) {
					attr.append(";");
				}
				String colorAttr = "color:grey;";
				attr.append(colorAttr);
				String underline = "text-decoration:underline;";
				attr.append(underline);
				link.attr("style", attr.toString());
				logger.log(Level.FINE, "hrefurl modified Link : {0}", link);
			}
		}
		// The whole re-serialised document is returned, not the original text.
		return htmlDoc.html();
	}

}
