package q;

/** The 1x1 arrival widget's size. */
public class ArriveSmallPreview extends WidgetPreview {
    public ArriveSmallPreview() {
        super(72, 80);
    }
}
