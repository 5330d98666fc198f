/*
 * Theme settings with dots and icons on by default; the one-argument constructor keeps those
 * defaults and changes only the theme name.
 */
package mil.bravinix.nrl.protosd.web.ajax.payload.json;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Themes { // TODO clean up the themes

	/**
	 * Package-private, so JsTree can pass CLASSIC; DEFAULT is the field default.
	 */
	static String DEFAULT     = "DEFAULT";
	static String APPLE       = "apple";
	static String CLASSIC     = "classic";
	static String DEFAULT_RTL = "default-rtl";

	public String theme = Themes.DEFAULT;
	public boolean dots = true;
	public boolean icons = true;
	
	public Themes() { }
	
	public Themes(String theme, boolean dots, boolean icons) {
		this.theme = theme;
		this.dots = dots;
		this.icons = icons;
	}
	
	public Themes(String theme) {
		this.theme = theme;
	}
	
}
