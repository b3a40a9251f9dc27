/*
 * Describes how one project's header looks: a theme type, whether a header image is used and
 * tiled, its alignment, and the background color. The object has its own id, separate from the
 * project id. A factory method builds the default look. Equality and hashing follow the id,
 * falling back to the printed content when neither object has an id.
 */
package jp.co.cyrera.backlog.entity;

import java.sql.Timestamp;

/**
 * プロジェクトのテーマ。
 */
public class ProjectTheme extends Entity implements Identity {

	private static final long serialVersionUID = -7003878715188835047L;
	public static final String TABLE = "project_theme";
	public static final String projectId_COLUMN = "PROJECT_ID";
	public static final String headerImage_COLUMN = "HEADER_IMAGE";
	public static final String headerImageRepeat_COLUMN = "HEADER_IMAGE_REPEAT";
	public static final String headerImageAlign_COLUMN = "HEADER_IMAGE_ALIGN";
	public static final String headerBackgroundColor_COLUMN = "HEADER_BACKGROUND_COLOR";
	/**
	 * Theme type 0 is what getDefaultTheme assigns.
	 */
	public static final Integer DEFAULT_THEME_TYPE = 0;
	public static final String DEFAULT_HEADER_BACKGROUND_COLOR = "#ffffff";

	private Integer id;
	private Integer projectId;
	private Integer themeType;
	/**
	 * The type name is carried alongside the numeric type but is left out of toString and equals.
	 */
	private String themeTypeName;
	private boolean headerImage;
	private boolean headerImageRepeat;
	private int headerImageAlign;
	private String headerBackgroundColor;

	/** {@inheritDoc} */
	public Integer getId() {
		return id;
	}

	/** {@inheritDoc} */
	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getProjectId() {
		return projectId;
	}

	public void setProjectId(Integer spaceId) {
		this.projectId = spaceId;
	}

	public Integer getThemeType() {
		return themeType;
	}

	public void setThemeType(Integer themeType) {
		this.themeType = themeType;
	}

	public String getThemeTypeName() {
		return themeTypeName;
	}

	public void setThemeTypeName(String themeTypeName) {
		this.themeTypeName = themeTypeName;
	}

	/**
	 * ヘッダに画像を使うかどうかを取得します。
	 *
	 * @return ヘッダに画像を使うかどうか
	 */
	public boolean isHeaderImage() {
		return headerImage;
	}

	public void setHeaderImage(boolean headerImage) {
		this.headerImage = headerImage;
	}

	/**
	 * ヘッダに使う画像をタイル状に繰り返して表示するかどうかを取得します。
	 */
	public boolean isHeaderImageRepeat() {
		return headerImageRepeat;
	}

	public void setHeaderImageRepeat(boolean headerImageRepeat) {
		this.headerImageRepeat = headerImageRepeat;
	}

	/**
	 * ヘッダに使う画像の位置を取得します。
	 *
	 * @return ヘッダに使う画像の位置
	 */
	public int getHeaderImageAlign() {
		return headerImageAlign;
	}

	public void setHeaderImageAlign(int headerImageAlign) {
		this.headerImageAlign = headerImageAlign;
	}

	/**
	 * ヘッダの背景色を取得します。
	 */
	public String getHeaderBackgroundColor() {
		return headerBackgroundColor;
	}

	public void setHeaderBackgroundColor(String headerBackgroundColor) {
		this.headerBackgroundColor = headerBackgroundColor;
	}

	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("id=").append(id);
		sb.append(",");
		sb.append("projectId=").append(projectId);
		sb.append(",");
		// The theme type prints under the label "theme", and themeTypeName is not printed.
		sb.append("theme=").append(themeType);
		sb.append(",");
		sb.append("headerImage=").append(headerImage);
		sb.append(",");
		sb.append("headerImageRepeat=").append(headerImageRepeat);
		sb.append(",");
		sb.append("headerImageAlign=").append(headerImageAlign);
		sb.append(",");
		sb.append("headerBackgroundColor=").append(headerBackgroundColor);
		sb.append(",");
		sb.append(super.toString());
		return sb.toString();
	}

	public boolean equals(final Object obj) {
		if (! (obj instanceof ProjectTheme)) {
			return false;
		}

		final ProjectTheme castObj = (ProjectTheme) obj;
		// Two unsaved themes (both ids null) are equal only if every printed field, including the
		// inherited part, matches.
		if (id == null && castObj.getId() == null) {
			return toString().equals(castObj.toString());
		}

		// A null id here with a non-null id on the other side gives false.
		return id != null && id.equals(castObj.getId());
	}

	/**
	 * The hash uses the id alone, matching equals: id 3 gives 17*31+3 = 530, and a null id gives
	 * 527.
	 */
	public int hashCode() {
		int hash = 17;
		hash = hash * 31 + (id != null ? id.intValue() : 0);
		return hash;
	}

	/**
	 * The default has no id or project id set. It uses type 0, no header image, tiling on,
	 * alignment 0 and a null background color.
	 */
	public static ProjectTheme getDefaultTheme() {
        final ProjectTheme defaultTheme = new ProjectTheme();
        defaultTheme.setThemeType(DEFAULT_THEME_TYPE);
        defaultTheme.setHeaderImage(false);
        defaultTheme.setHeaderImageRepeat(true);
        defaultTheme.setHeaderImageAlign(0);
        defaultTheme.setHeaderBackgroundColor(null);
        // Sets the inherited update timestamp to the moment of creation.
        defaultTheme.setUpdated(new Timestamp(System.currentTimeMillis()));
        return defaultTheme;
	}

}
