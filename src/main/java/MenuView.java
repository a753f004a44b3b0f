import javax.microedition.lcdui.Font;

public final class MenuView {
	public MenuItem[] items; // 菜单项数组
	public String[] itemTexts; // 菜单的文本
	public int x; // 菜单横坐标
	public int y; // 菜单纵坐标
	public int selectedIndex; // 当前选中的索引
	public int itemWidth; // 菜单项宽度
	public int itemHeight; // 菜单项高度
	public int lineHeight; // 行高
	public int normalColor; // 正常文本颜色
	public int selectedColor; // 选中文本颜色
	public int textColor; // 默认文本颜色
	public int highlightColor; // 高亮颜色
	public int defaultWidth; // 默认菜单宽度
	public Font font; // 字体
	public boolean centered; // 居中
	public int itemSpacing; // 菜单项间距
	public int visibleCount; // 可见菜单项数量
	public int scrollIndex; // 滚动索引
	public boolean circular; // 循环
	public boolean visible2; // visible
	public int pageCount; // 页数

	/**
	 * x is stored in x and defaultWidth, and y in y, while the width and height arguments feed
	 * itemWidth and itemHeight.
	 */
	public MenuView(MenuItem[] items, int x, int y, int width, int height, Font font) {
		normalColor = 0xffffff;
		selectedColor = 0xffffff;
		textColor = 0x000000;
		highlightColor = 0xff0000;
		itemSpacing = 5;
		this.items = items;
		itemTexts = new String[items.length];
		for (int i = 0; i < itemTexts.length; i++) {
			itemTexts[i] = items[i].getName();
		}
		this.x = x;
		this.defaultWidth = x;
		this.y = y;
		this.font = font;
		lineHeight = font.getHeight();
		// Items are never narrower than one wide glyph or shorter than a line.
		itemWidth = width > this.font.stringWidth("\u548c") ? width : this.font.stringWidth("\u548c");
		itemHeight = height > lineHeight ? height : lineHeight;
		int itemHeightWithSpacing = lineHeight + itemSpacing;
		// Visible rows are how many line-plus-spacing rows fit in the height, capped at the item
		// count: height 100 with lines of 15 gives 5.
		visibleCount = height / itemHeightWithSpacing >= items.length ? items.length : height / itemHeightWithSpacing;
	}
}
