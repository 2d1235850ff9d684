package ui;

/** A model that a list shows as a row: its title and the colour of the title. */
public interface DisplayItem {
    int getFontColor();

    String getTitle();
}
