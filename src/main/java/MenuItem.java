/**
 * One entry of a Menu. type: 0 command, 1 text line, 3 link to the Menu in data, 4 icon soft key,
 * 8 sprite drawn by its screen, 9 like 0. kind (content of a command): 1 image, 2 labels[value],
 * 3 tableStrings[0][value], 4 the String in data, 6 a choice among the tableStrings[0] ids in data.
 */
public final class MenuItem {

    public int type;
    public int kind;
    public short index;
    public byte state;
    public byte defaultState = 0;
    public byte focusedState = 1;
    public int spacing;
    public int id = -1;
    public int value;
    public Object data;
    public String[] labels;
    public String text;
    public boolean highlighted;
    public short x;
    public short y;
    public int labelIndex;
    public int align;
    public int style;

    public MenuItem(int type, String text) {
        this.type = type;
        this.kind = 4;
        this.data = text;
    }

    public MenuItem(int type, Image2 image) {
        this.type = type;
        this.kind = 1;
        this.data = image;
    }

    public MenuItem(int type, int value) {
        this.type = type;
        this.kind = 3;
        this.value = value;
    }

    public MenuItem(int type, int[] choices) {
        this.type = type;
        this.kind = 6;
        this.data = choices;
    }

    /** A sprite item; its screen updates and paints the sprite. */
    public MenuItem(int kind, Sprite sprite, int normalFrame, int focusedFrame, int spacing) {
        this.type = 8;
        this.kind = kind;
        this.data = sprite;
        // The normal frame goes in the low byte and the focused frame in the byte above it. Both
        // must be 0..255, or they overlap. Example: frames 2 and 5 give 2 | 5 << 8 = 1282.
        this.value = normalFrame | focusedFrame << 8;
        this.spacing = spacing;
    }

    public boolean isSelectable() {
        return type == 0 || type == 9;
    }

    public int getSelected() {
        return index;
    }

    public void setSelected(int selected) {
        // Truncated to short, so choices past 32767 wrap.
        index = (short) selected;
    }

    String label() {
        // Labels, when set, win over every type and kind, with value as the index into them.
        if (labels != null) {
            return labels[value];
        }
        if (type == 3 || kind == 3) {
            return GameMain.tableStrings[0][value];
        }
        if (kind == 6) {
            // Kind 6 needs data to be an int[] of string ids. labelIndex picks the prefix and
            // index picks the current choice, giving "prefix: choice".
            return GameMain.tableStrings[0][labelIndex] + ": " + GameMain.tableStrings[0][((int[]) data)[index]];
        }
        // Only String data may reach this cast. paint tests for Image2 before it calls label.
        return (String) data;
    }

    /** Height taken in the menu's flow, counted from the item's own y offset. */
    public int measure() {
        // Sprite items add no height to the flow; their screen places them.
        if (type == 8) {
            return 0;
        }
        // The item's own y offset is part of its height, so a gap above an item widens the flow.
        return y + (data instanceof Image2 ? ((Image2) data).image.getHeight() : Font2.getHeight(state));
    }

    public void paint(Graphics2 g, int anchor, boolean focused) {
        if (type == 8) {
            ((Sprite) data).paint(x, y);
        } else if (data instanceof Image2) {
            g.drawImage((Image2) data, x, y, anchor);
        } else {
            Font2.drawString(state, label(), x, y, anchor);
        }
    }
}
