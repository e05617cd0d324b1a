/*
 * A SAX handler for the version response that writes into a VersionResult's VersionData and its
 * error info. Each tag name, or nested path joined with "___" such as layer___name, maps to a
 * VersionTag constant found through findXmlEnum. Its startElement and endElement forward to the
 * typed handleStart and handleText. A layer start appends a LayerInfo, and the layer___ children
 * fill in that last entry, so the children must come after their layer opens.
 */
package com.nhn.android.maps.nmapdata;

import android.text.TextUtils;

import com.nhn.android.maps.nmapdata.VersionData.LayerInfo;
import com.nhn.android.maps.opt.DomResponseParser;
import com.nhn.android.maps.opt.PathStack;
import com.nhn.android.maps.nmapmodel.NMapError;
import com.nhn.android.maps.nmapmodel.VersionResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class VersionSaxHandler extends NmapSaxHandler<VersionResult> {
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		// A new result and path tracker are made per document, so a handler used for another parse
		// starts clean.
		target = new VersionResult();
        pathTracker = new PathStack();
	}

	@Override
	public XmlEnum<VersionResult> findXmlEnum(String name) {
		// A name with no matching constant gives null.
		return VersionTag.tagsByName.get(name);
	}
	
	enum VersionTag implements XmlEnum {
		/**
		 * Each host is appended, so repeated host tags build the list in order; empty text is
		 * dropped.
		 */
		host(true) {
			@Override
			public void handleText(VersionResult result, String text) {
				
				if (null == result) {
					return;
				}
				
				if (!TextUtils.isEmpty(text)) {
					result.versionData.hosts.add(text);
				}
			}
		},
		/**
		 * Empty text keeps the earlier value, and a later non-empty tag overwrites it; the other
		 * top-level paths and last_version follow the same rule.
		 */
		path_256(true) {
			@Override
			public void handleText(VersionResult result, String text) {
				
				if (null == result) {
					return;
				}
				
				if (!TextUtils.isEmpty(text)) {
					result.versionData.path256 = text;
				}
			}
		},
		path_512(true) {
			@Override
			public void handleText(VersionResult result, String text) {
				
				if (null == result) {
					return;
				}
				
				if (!TextUtils.isEmpty(text)) {
					result.versionData.path512 = text;
				}
			}
		},
		path_legacy_256(true) {
			@Override
			public void handleText(VersionResult result, String text) {
				
				if (null == result) {
					return;
				}
				
				if (!TextUtils.isEmpty(text)) {
					result.versionData.pathLegacy256 = text;
				}
			}
		},
		path_legacy_512(true) {
			@Override
			public void handleText(VersionResult result, String text) {
				
				if (null == result) {
					return;
				}
				
				if (!TextUtils.isEmpty(text)) {
					result.versionData.pathLegacy512 = text;
				}
			}
		},
		last_version(true) {
			@Override
			public void handleText(VersionResult result, String text) {
				
				if (null == result) {
					return;
				}
				
				if (!TextUtils.isEmpty(text)) {
					result.versionData.lastVersion = text;
				}
			}
		},
		/**
		 * Opens a new layer record for the following layer___ tags to fill.
		 */
		layer(false) {
			@Override
			public boolean handleStart(VersionResult result, Attributes attributes) {

				if (null == result) {
					return this.hasText;
				}
				
				result.versionData.layers.add(new LayerInfo());
				
				return this.hasText;
			}
		},
		/**
		 * Unlike the top-level values, layer fields take the text as given, even when empty. Text
		 * that arrives before any layer has opened is ignored.
		 */
		layer___name(true) {
			@Override
			public void handleText(VersionResult result, String text) {

				if (null == result) {
					return;
				}
				
				Object o = getCurrentLayer(result);
				if (o != null && o instanceof LayerInfo) {
					((LayerInfo) o).name = text;
				}
			}
		},
		layer___desc(true) {
			@Override
			public void handleText(VersionResult result, String text) {

				if (null == result) {
					return;
				}
				
				Object o = getCurrentLayer(result);
				if (o != null && o instanceof LayerInfo) {
					((LayerInfo) o).description = text;
				}
			}
		},
		layer___baseLayer(true) {
			@Override
			public void handleText(VersionResult result, String text) {

				if (null == result) {
					return;
				}
				
				Object o = getCurrentLayer(result);
				if (o != null && o instanceof LayerInfo) {
					((LayerInfo) o).baseLayer = text;
				}
			}
		},
		layer___format(true) {
			@Override
			public void handleText(VersionResult result, String text) {

				if (null == result) {
					return;
				}
				
				Object o = getCurrentLayer(result);
				if (o != null && o instanceof LayerInfo) {
					((LayerInfo) o).format = text;
				}
			}
		},
		layer___legacy_path(true) {
			@Override
			public void handleText(VersionResult result, String text) {

				if (null == result) {
					return;
				}
				
				Object o = getCurrentLayer(result);
				if (o != null && o instanceof LayerInfo) {
					((LayerInfo) o).legacyPath = text;
				}
			}
		},
		/**
		 * Replaces any error info set earlier in the document.
		 */
		error(false) {
			@Override
			public boolean handleStart(VersionResult result, Attributes attributes) {
				
				result.errInfo = new NMapError();
				
				return this.hasText;
			}
		},
		/**
		 * Two error shapes are accepted, code with displayMsg and error_code with message, and
		 * each creates the error object lazily.
		 */
		code(true) {
			@Override
			public void handleText(VersionResult result, String text) {
				
				if (result.errInfo == null) {
					result.errInfo = new NMapError();
				}
				result.errInfo.code = DomResponseParser.parseIntSafe(text);
			}
		},
		displayMsg(true) {
			@Override
			public void handleText(VersionResult result, String text) {
				
				if (result.errInfo == null) {
					result.errInfo = new NMapError();
				}
				result.errInfo.message = text;
			}
		},
		error_code(true) {
			@Override
			public void handleText(VersionResult result, String text) {
				
				if (result.errInfo == null) {
					result.errInfo = new NMapError();
				}
				result.errInfo.code = DomResponseParser.parseIntSafe(text);
			}
		},
		message(true) {
			@Override
			public void handleText(VersionResult result, String text) {
				
				if (result.errInfo == null) {
					result.errInfo = new NMapError();
				}
				result.errInfo.message = text;
			}
		};

		/**
		 * True for the constants whose element text is consumed by handleText; handleStart returns
		 * it to the caller.
		 */
		protected final boolean hasText;

		VersionTag(boolean hasText) {
			this.hasText = hasText;
		}
		
		/**
		 * Keyed by constant name, which is how findXmlEnum maps a tag or path string to its
		 * handler.
		 */
		private static final Map<String, VersionTag> tagsByName =
			new HashMap<String, VersionTag>();
		
		static {
            for (VersionTag tag : VersionTag.values()) {
                tagsByName.put(tag.toString(), tag);
            }
		}
		
		/**
		 * Returns the most recently added layer, or null when there is no result or no layer yet.
		 */
		public static Object getCurrentLayer(VersionResult result) {
			if (null == result) {
				return null;
			}
			
			ArrayList<LayerInfo> layers = result.versionData.layers;
			if (layers.size() == 0) {
				return null;
			} else {
				return layers.get(layers.size()-1);
			}
		}
		
		/**
		 * The defaults only report hasText, and each constant overrides one of the two.
		 */
		public boolean handleStart(VersionResult result, Attributes attributes) {
			return this.hasText;
		}

		public void handleText(VersionResult result, String text) {
		}

		@Override
		public void endElement(Object o, String text) {
			// Casts the untyped target to VersionResult; any other type would throw
			// ClassCastException.
			handleText((VersionResult) o, text);
		}

		@Override
		public boolean startElement(Object o, Attributes attributes) {
			return handleStart((VersionResult) o, attributes);
		}

	} // end of enum
	
}
