package q;

/** The 2x1 arrival widget's size. */
public class ArriveMediumPreview extends WidgetPreview {
    public ArriveMediumPreview() {
        super(146, 80);
    }
}
