/*
 * Holds the payload of a player-info render message: the current item's token and identifiers, a
 * Content block with titles, artwork, provider, lyric, media length and URLs, and a list of
 * Control entries for the player's buttons. getControl finds one control by matching an enum
 * constant's name against the names in that list. That lookup works only because Control's equals
 * and hashCode look at the name alone. Every nested type is an inner (non-static) class, so each
 * instance is bound to an enclosing object of the type that declares it.
 */
package com.baidu.dueros.libdlp.bean.screen;

import com.baidu.dueros.libdlp.bean.Payload;

import java.util.List;

public class RenderPlayerInfoPayload extends Payload {
    private String token;
    private String audioItemId;
    /**
     * Button states for the player. When this is null, getControl returns null for every button.
     */
    private List<Control> controls;
    private Content content;
    private String audioAlbumId;

    public String getAudioItemId() {
        return audioItemId;
    }

    public Content getContent() {
        return content;
    }

    /**
     * Builds a probe Control holding only buttonName.name() and lets indexOf compare it against
     * each element in list order, so if two controls share a name the first one wins. Returns null
     * when the button is null, the list is null or no name matches.
     */
    public Control getControl(ButtonClicked buttonName) {
        if (buttonName == null || getControls() == null) {
            return null;
        }
        // Because Control is an inner class, this probe is created with the current payload as its
        // enclosing instance.
        int index = getControls().indexOf(new Control(buttonName.name()));
        return index != -1 ? getControls().get(index) : null;
    }

    public List<Control> getControls() {
        return controls;
    }

    public String getToken() {
        return token;
    }

    /**
     * Stores the caller's list reference itself, so later changes the caller makes to that list
     * show through getControls and getControl.
     */
    public void setControls(List<Control> controls) {
        this.controls = controls;
    }

    /**
     * Display data for the item being played. Creating any of the nested types below requires an
     * existing Content instance as the enclosing object.
     */
    public class Content {
        private String title;
        private String titleSubtext1;
        private String titleSubtext2;
        /**
         * Stored as an int, so the largest length is 2,147,483,647 ms, about 24.8 days; it stays 0
         * when never set.
         */
        private int mediaLengthInMilliseconds;
        private ImageStructure art;
        private Provider provider;
        private LyricStructure lyric;
        private AudioItemType audioItemType;
        private ImageStructure backgroundImage;
        private String webPlayerUrl;
        private String mvUrl;
        private String playAudioUrl;
        private Payment payment;
        private boolean isPaymentRequired;

        public Content() {
        }

        public class Provider {
            private String name;
            private ImageStructure logo;

            public Provider() {
            }

            public ImageStructure getLogo() {
                return logo;
            }

            public String getName() {
                return name;
            }

            public void setLogo(ImageStructure logo) {
                this.logo = logo;
            }

            public void setName(String name) {
                this.name = name;
            }
        }

        public class Payment {
            private PaymentType type;
            private String icon;
            private String title;
            private String url;

            public Payment() {
            }
        }

        /**
         * Image reference with a single source string, readable through the public field or
         * through getSrc.
         */
        public class ImageStructure {
            public String src;

            public ImageStructure() {
            }

            public String getSrc() {
                return this.src;
            }
        }

        /**
         * Lyric location and its format, both held in public fields that also have matching
         * accessors.
         */
        public class LyricStructure {
            public String format;
            public String url;

            public LyricStructure() {
            }

            public String getFormat() {
                return format;
            }

            public String getUrl() {
                return url;
            }

            public void setFormat(String format) {
                this.format = format;
            }

            public void setUrl(String url) {
                this.url = url;
            }
        }

        public class Sources {
            private String url;

            public Sources() {
            }

            public String getUrl() {
                return url;
            }

            public void setUrl(String url) {
                this.url = url;
            }
        }

        public ImageStructure getArt() {
            return this.art;
        }

        public AudioItemType getAudioItemType() {
            return audioItemType;
        }

        public ImageStructure getBackgroundImage() {
            return backgroundImage;
        }

        public LyricStructure getLyric() {
            return this.lyric;
        }

        public int getMediaLengthInMilliseconds() {
            return mediaLengthInMilliseconds;
        }

        public Provider getProvider() {
            return this.provider;
        }

        public String getTitle() {
            return this.title;
        }

        public String getTitleSubtext1() {
            return this.titleSubtext1;
        }

        public String getTitleSubtext2() {
            return this.titleSubtext2;
        }

        public String getWebPlayerUrl() {
            return webPlayerUrl;
        }

        public void setArt(ImageStructure art) {
            this.art = art;
        }

        public void setBackgroundImage(ImageStructure backgroundImage) {
            this.backgroundImage = backgroundImage;
        }

        public void setLyric(LyricStructure lyric) {
            this.lyric = lyric;
        }

        public void setMediaLengthInMilliseconds(int mediaLengthInMilliseconds) {
            this.mediaLengthInMilliseconds = mediaLengthInMilliseconds;
        }

        public void setProvider(Provider provider) {
            this.provider = provider;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setTitleSubtext1(String titleSubtext1) {
            this.titleSubtext1 = titleSubtext1;
        }

        public void setTitleSubtext2(String titleSubtext2) {
            this.titleSubtext2 = titleSubtext2;
        }

        public void setWebPlayerUrl(String webPlayerUrl) {
            this.webPlayerUrl = webPlayerUrl;
        }
    }

    /**
     * One player button and its state. Two controls are equal when they are of the same runtime
     * class and have equal names; enabled, selected, selectedValue and type are ignored.
     */
    public class Control {
        private boolean enabled;
        private String name;
        private boolean selected;
        private String selectedValue;
        private String type;

        public Control() {
        }

        /**
         * Sets only the name and leaves the flags false and the strings null. getControl uses this
         * form to build its lookup probe.
         */
        public Control(String name) {
            this.name = name;
        }

        @Override
        public boolean equals(Object o) {
            // Because the check uses getClass rather than instanceof, an instance of a subclass
            // never equals a plain Control.
            return this == o || o != null && getClass() == o.getClass() && name.equals(((Control) o).name);
        }

        public String getName() {
            return this.name;
        }

        public String getSelectedValue() {
            return this.selectedValue;
        }

        public String getType() {
            return this.type;
        }

        @Override
        public int hashCode() {
            // Hashes by name alone, so equal controls, which always share a name, get equal hash
            // codes and stay consistent in hash-based collections.
            return name.hashCode();
        }

        public boolean isEnabled() {
            return this.enabled;
        }

        public boolean isSelected() {
            return this.selected;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public void setSelectedValue(String selectedValue) {
            this.selectedValue = selectedValue;
        }

        public void setType(String type) {
            this.type = type;
        }
    }
}
