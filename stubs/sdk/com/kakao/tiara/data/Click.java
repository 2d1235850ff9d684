/*
 * Chained Builder setters store each value, and build() copies them into final fields; toString()
 * prints all five, with a missing one as null.
 */
package com.kakao.tiara.data;

/** Stand-in for the analytics SDK's click record: holds what was clicked; nothing is sent, toString() is for logs. */
public final class Click {
    private final String layer1;
    private final String layer2;
    private final String copy;
    private final String clickUrl;
    private final String image;

    private Click(Builder b) {
        layer1 = b.layer1;
        layer2 = b.layer2;
        copy = b.copy;
        clickUrl = b.clickUrl;
        image = b.image;
    }

    @Override
    public String toString() {
        return "Click{layer1=" + layer1 + ", layer2=" + layer2 + ", copy=" + copy + ", clickUrl=" + clickUrl + ", image=" + image + "}";
    }

    public static final class Builder {
        private String layer1;
        private String layer2;
        private String copy;
        private String clickUrl;
        private String image;

        public Builder layer1(String layer1) {
            this.layer1 = layer1;
            return this;
        }

        public Builder layer2(String layer2) {
            this.layer2 = layer2;
            return this;
        }

        public Builder copy(String copy) {
            this.copy = copy;
            return this;
        }

        public Builder clickUrl(String clickUrl) {
            this.clickUrl = clickUrl;
            return this;
        }

        public Builder image(String image) {
            this.image = image;
            return this;
        }

        public Click build() {
            return new Click(this);
        }
    }
}
