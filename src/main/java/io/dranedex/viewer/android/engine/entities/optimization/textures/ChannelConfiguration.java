/*
 * Decodes how the r, g, b, m and a channels of a composite texture map onto component textures.
 * The constructor reads five unsigned LEB128 codes in that fixed order. It derives the number of
 * component textures needed and wraps each code in a ChannelDescriptor. The query methods compare
 * descriptors to tell whether colour, or colour plus alpha, comes from one texture.
 */
package io.dranedex.viewer.android.engine.entities.optimization.textures;

import io.dranedex.viewer.android.engine.utils.ConvenientStreamReader;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Stores data about the composite texture channel mapping.
 */
public class ChannelConfiguration {
    /**
     * These are the raw codes: 0 means the channel is unused, otherwise the code minus one packs a
     * texture index in the upper bits and a channel index in the low two bits.
     */
    private int rSRC, gSRC, bSRC, mSRC, aSRC;
    private int textureCount;
    private ChannelDescriptor rChannel;
    private ChannelDescriptor gChannel;
    private ChannelDescriptor bChannel;
    private ChannelDescriptor mChannel;
    private ChannelDescriptor aChannel;

    public int getTextureCount() {
        return textureCount;
    }

    public ChannelDescriptor getRChannel() {
        return rChannel;
    }

    public ChannelDescriptor getGChannel() {
        return gChannel;
    }

    public ChannelDescriptor getBChannel() {
        return bChannel;
    }

    public ChannelDescriptor getMChannel() {
        return mChannel;
    }

    public ChannelDescriptor getAChannel() {
        return aChannel;
    }

    public ChannelConfiguration(ConvenientStreamReader pointer) throws Exception {
        rSRC = pointer.readUintLEB128();
        gSRC = pointer.readUintLEB128();
        bSRC = pointer.readUintLEB128();
        mSRC = pointer.readUintLEB128();
        aSRC = pointer.readUintLEB128();

        // Each channel needs its texture index plus one textures, e.g. rSRC 6 gives ((6-1)>>2)+1 =
        // 2, and unused channels give 0. After sorting, the last entry is the maximum.
        int[] arr = new int[]{rSRC == 0 ? 0 : (rSRC - 1 >> 2) + 1, gSRC == 0 ? 0 : (gSRC - 1 >> 2) + 1, bSRC == 0 ? 0 : (bSRC - 1 >> 2) + 1, mSRC == 0 ? 0 : (mSRC - 1 >> 2) + 1, aSRC == 0 ? 0 : (aSRC - 1 >> 2) + 1};
        Arrays.sort(arr);
        textureCount = arr[arr.length - 1];

        rChannel = new ChannelDescriptor(rSRC);
        gChannel = new ChannelDescriptor(gSRC);
        bChannel = new ChannelDescriptor(bSRC);
        mChannel = new ChannelDescriptor(mSRC);
        aChannel = new ChannelDescriptor(aSRC);
    }

    public boolean colorChannelsBelongToSameTexture() {
        return channelsBelongToSameTexture(new ChannelDescriptor[]{rChannel, gChannel, bChannel});
    }

    public boolean colorAndAlphaChannelsBelongToSameTexture() {
        return channelsBelongToSameTexture(new ChannelDescriptor[]{rChannel, gChannel, bChannel, aChannel});
    }

    /**
     * Returns false only when every considered channel has data and all share one texture, so a
     * single swizzle already forms the vector.
     */
    public boolean needsVectorWrapping(boolean containsAlphaComponent) {
        boolean result = true;
        if (containsAlphaComponent) {
            if (colorAndAlphaChannelsBelongToSameTexture()) {
                result = false;
            }
        } else if (colorChannelsBelongToSameTexture()) {
            result = false;
        }
        return result;
    }

    private boolean channelsBelongToSameTexture(ChannelDescriptor[] channels) {
        HashSet<Integer> set = new HashSet<>();
        if (channels.length == 0) {
            return false;
        }
        for (int i = 0; i < channels.length; i++) {
            ChannelDescriptor descriptor = channels[i];
            if (!descriptor.hasData()) {
                return false;
            }
            set.add(descriptor.getComponentTextureIndex());
        }
        if (set.size() == 1) {
            return true;
        }
        return false;
    }

    /**
     * Joins the identifiers in r, g, b, m, a order, e.g. r0g0b0NN for rgb from texture 0 with no m
     * or alpha.
     */
    public String identifier() {
        return rChannel.identifier() + gChannel.identifier() + bChannel.identifier() + mChannel.identifier() + aChannel.identifier();
    }
}
