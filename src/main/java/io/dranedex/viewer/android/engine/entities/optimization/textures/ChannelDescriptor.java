/*
 * Decodes one channel's source code into a component texture index and a channel within that
 * texture. It renders them as shader-text fragments such as B.g.
 */
package io.dranedex.viewer.android.engine.entities.optimization.textures;

import android.util.Log;

/**
 * Stores data about which texture and channel within the corresponding texture a channel is mapped to.
 */
public class ChannelDescriptor {
    /**
     * Texture letters cover indexes 0 to 4, so names exist only for codes 1 through 20.
     */
    public static final String[] componentNames = new String[]{"A", "B", "C", "D", "E"};
    public static final String[] channelNames = new String[]{"r", "g", "b", "a"};
    private boolean hasData = true;
    private int componentTextureIndex;
    private int channelIndex;

    public ChannelDescriptor(int SRC) {
        if (SRC <= 0) { //Zero means no data contribution
            hasData = false;
            return;
        }
        // For example SRC 7 becomes 6, giving texture 6>>2 = 1 (B) and channel 6&3 = 2 (b), so the
        // access string is B.b.
        SRC -= 1; //Set to zero based

        componentTextureIndex = SRC >> 2;
        channelIndex = SRC & 3;
    }

    public int getComponentTextureIndex() {
        return componentTextureIndex;
    }

    public int getChannelIndex() {
        return channelIndex;
    }

    public boolean hasData() {
        return hasData;
    }

    public String getTextureName() {
        // With no data both indexes stay 0, so after logging this still returns the index-0 name;
        // the other accessors behave the same way.
        if (!hasData) {
            Log.wtf("TEXTURE", "Trying to access texture name of channel with no data");
        }
        return componentNames[componentTextureIndex];
    }

    public String getChannelName() {
        if (!hasData) {
            Log.wtf("TEXTURE", "Trying to access channel name of channel with no data");
        }
        return channelNames[channelIndex];
    }

    public String getCompleteAccessString() {
        if (!hasData) {
            Log.wtf("TEXTURE", "Trying to get complete access string of channel with no data");
        }
        return getTextureName() + "." + getChannelName();
    }

    /**
     * Returns the channel letter plus the texture index, e.g. b1, or N when the channel is unused.
     */
    public String identifier() {
        if (hasData()) {
            return getChannelName() + getComponentTextureIndex();
        } else
            return "N";
    }
}
