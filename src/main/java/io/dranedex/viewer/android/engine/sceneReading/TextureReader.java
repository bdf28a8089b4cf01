/*
 * Reads a scene's texture stream from a provider and uploads each texture to OpenGL ES, or,
 * through readConfigurations, only parses it for channel configurations. readAndLoadTextures
 * dispatches on the scene version. V0 and V1 run a retry loop around attemptLoadTextures: on a GL
 * out-of-memory error it recycles what was created, reopens the stream and drops one top mip
 * level. V2 checks a header and builds one GLCompositTexture per record through loadTextureV2.
 * Every path stages each image's bytes in a caller-supplied buffer whose capacity bounds every
 * chunk, and every GL call, including getMaxTextureSize, needs a current context on the calling
 * thread.
 */
package io.dranedex.viewer.android.engine.sceneReading;

import android.opengl.GLES20;
import android.opengl.GLES30;
import android.util.Log;

import io.dranedex.viewer.android.engine.entities.optimization.textures.ChannelConfiguration;
import io.dranedex.viewer.android.engine.entities.optimization.textures.GLCompositTexture;
import io.dranedex.viewer.android.engine.entities.optimization.textures.GLTexture;
import io.dranedex.viewer.android.engine.entities.optimization.textures.Texture;
import io.dranedex.viewer.android.engine.sceneReading.modelReading.ModelReaderBase;
import io.dranedex.viewer.android.engine.utils.ConvenientStreamReader;
import io.dranedex.viewer.android.engine.utils.Utils;
import io.dranedex.viewer.android.engine.utils.exceptions.InvalidTextureHeaderException;
import io.dranedex.viewer.android.engine.utils.exceptions.OutOfMemoryException;
import io.dranedex.viewer.android.engine.utils.exceptions.TextureDataLoadException;

import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Holds no GL objects itself. Each read call asks the provider for a stream and parses from its
 * first byte, so the provider must hand out a fresh stream positioned at the start on every call.
 */
public class TextureReader {

    /**
     * Caps the retries in readAndLoadTexturesV0. With 1, a texture set that still hits GL
     * out-of-memory after one dropped level makes the exception propagate.
     */
    private static final int MAX_TEXTURE_DROP_LEVEL = 1;

    /**
     * Positions of textures in the stream whose mip levels are each uploaded as level 0 of a
     * separate GL texture object, rather than as levels of one object.
     */
    private HashSet<Integer> separateMipmapTextures;
    private ModelReaderBase.TextureDataProvider provider;

    /**
     * Selects the parse path in readAndLoadTextures; V0 and V1 share one layout.
     */
    private SceneVersion version;

    public TextureReader(ModelReaderBase.TextureDataProvider provider, HashSet<Integer> separateMipmapTextures, SceneVersion version){
        this.provider = provider;
        this.separateMipmapTextures = separateMipmapTextures;
        this.version = version;
    }

    /**
     * Treats GL_TEXTURE_2D as the plain 2D limit and any other target as a cube map. The result
     * caps the base level chosen in loadTextureV2 and readConfiguration.
     */
    private int getMaxTextureSize(int textureType){
        int[] maxSize = new int[1];
        if (textureType == GLES20.GL_TEXTURE_2D) {
            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        } else { // CUBE MAP
            GLES20.glGetIntegerv(GLES30.GL_MAX_CUBE_MAP_TEXTURE_SIZE, maxSize, 0);
        }
        return maxSize[0];
    }

    /**
     * Reads the texture data from the provider's stream and uploads it to the GPU.
     * @return The uploaded textures, or null for an unknown scene version.
     */
    public Texture[] readAndLoadTextures(ByteBuffer temporaryDataBuffer, SceneReader.LoadingStats loadingStats) throws Exception {
        // Unknown versions yield null rather than throwing, so callers must handle a null array.
        // The V2 path does not report reduced quality through loadingStats.
        switch (version){
            case V0:
            case V1:
                return readAndLoadTexturesV0(temporaryDataBuffer, loadingStats);
            case V2:
                return readAndLoadTexturesV2(temporaryDataBuffer);
            default:
                return null;
        }
    }

    /**
     * Loops until one full pass of attemptLoadTextures succeeds. On failure it closes the stream
     * and recycles every GLTexture created in that pass before deciding whether to retry. Only an
     * OutOfMemoryException seen while fewer than MAX_TEXTURE_DROP_LEVEL levels have been dropped
     * triggers another pass; any other error, or a second out-of-memory, is rethrown.
     */
    public Texture[] readAndLoadTexturesV0(ByteBuffer temporaryDataBuffer, SceneReader.LoadingStats loadingStats) throws Exception {
        ((Buffer) temporaryDataBuffer).limit(temporaryDataBuffer.capacity());

        // Starts true so the loop runs at least once; only a pass that completes without an
        // exception clears it.
        boolean retry = true;
        int mipmapLevelsDropped = 0;
        ArrayList<GLTexture> loadedTextures = new ArrayList<>();
        Texture[] textures = null;

        // Anisotropic filtering level applied to all loaded textures.
        int maxAnisotropyLevel = Utils.glAnisotropyLevel();


        while(retry) {
            // attemptLoadTextures appends to this list as each texture is created, so it is
            // emptied first to hold only the current pass's objects.
            loadedTextures.clear();
            InputStream texturesStream = null;
            try {
                texturesStream = provider.provideTexturesStream();
                attemptLoadTextures(texturesStream, separateMipmapTextures, temporaryDataBuffer, maxAnisotropyLevel, mipmapLevelsDropped, loadedTextures);
                texturesStream.close();
                retry = false;
                // Converted only after the pass finished and the stream closed, so a partial pass
                // never reaches the caller.
                textures = loadedTextures.toArray(new GLTexture[loadedTextures.size()]);
            } catch (Exception e) {
                if (texturesStream != null) {
                    texturesStream.close();
                }
                // This also covers the texture that failed mid-upload, since each one is added to
                // the list right after construction.
                for (GLTexture glTexture : loadedTextures) {
                    glTexture.recycle();
                }
                // On running out of memory, retry once with the top mipmap level dropped
                if (e instanceof OutOfMemoryException && mipmapLevelsDropped < MAX_TEXTURE_DROP_LEVEL) {
                    // Marks the result as lower quality before the next pass starts.
                    loadingStats.decreasedTextureQuality = true;
                    mipmapLevelsDropped++;
                } else {
                    throw e;
                }
            }
        }

        return textures;
    }

    /**
     * Parses the V0/V1 layout. A LEB128 texture count comes first. Each texture then has width,
     * height, face count, scale, wrap flag, a compressed byte, internal format, a pixel type if
     * uncompressed and a mipmap byte, followed by a length-prefixed image for every level and
     * face. Upload errors become exceptions through checkTextureLoading, and the finally block
     * drains the GL error queue and unbinds both targets whatever happens.
     */
    private void attemptLoadTextures(InputStream texturesStream, HashSet<Integer> separateMipmapIndices,
                                     ByteBuffer temporaryDataBuffer, int maxAnisotropyLevel, int mipmapLevelDropped,
                                     ArrayList<GLTexture> loadedTextures) throws Exception {

        try {
            int numTextures = Utils.readUintLEB128(texturesStream);

            for (int texIndex = 0; texIndex < numTextures; ++texIndex) {
                int width = Utils.readUintLEB128(texturesStream);
                int height = Utils.readUintLEB128(texturesStream);
                // Face count: 1 gives a 2D texture and any other value a cube map. It also sets
                // how many images each mip level holds in the upload loop below.
                int cube = Utils.readUintLEB128(texturesStream);

                int textureType = (cube == 1 ? GLES20.GL_TEXTURE_2D : GLES30.GL_TEXTURE_CUBE_MAP);

                GLTexture glTexture = new GLTexture(textureType);

                // Added before generate and upload so that a failure later in this iteration still
                // lets the caller recycle it.
                loadedTextures.add(glTexture);

                boolean separateMipmaps = separateMipmapIndices.contains(texIndex);

                // This is the relative size the texture should be displayed at.
                glTexture.scale = Utils.readFloat32(texturesStream);

                int repeatType = Utils.readUintLEB128(texturesStream);
                boolean compressed = texturesStream.read() != 0;
                int internalFormat = Utils.readUintLEB128(texturesStream);
                // Compressed images carry no pixel type in the stream, so the field is read only
                // for uncompressed ones.
                int pixelFormatType = (compressed ? 0 : Utils.readUintLEB128(texturesStream));

                boolean hasMipmaps = texturesStream.read() != 0;
                int mipmapLevels = 0;
                int maxDim = Math.max(width, height);

                if (hasMipmaps) {
                    // Counts levels above the base until 2^n reaches maxDim. For a 1000 x 600
                    // texture it stops at 10 (1024 >= 1000), giving levels 0 to 10. The
                    // Integer.SIZE - 1 bound stops the loop before the shift would reach the sign
                    // bit.
                    while (mipmapLevels < Integer.SIZE - 1 && (1 << mipmapLevels) < maxDim) {
                        mipmapLevels++;
                    }
                }

                // Skip mipmaps if needed
                if (mipmapLevelDropped > 0) {
                    // Dropping applies only to 2D textures with mip data. Each drop reads and
                    // discards the base image, halves the size and removes one level, so 2048 x
                    // 1024 becomes 1024 x 512. A texture whose halved width or height would be 1
                    // or less keeps its base level.
                    for (int dropLevel = 0; dropLevel < mipmapLevelDropped; ++dropLevel) {
                        if (cube == 1 && mipmapLevels > 0) {
                            if (width / 2 > 1 && height / 2 > 1) { // Can't reduce the maxDim further
                                int textureSize = Utils.readUintLEB128(texturesStream);
                                Utils.SkipBytes(texturesStream, textureSize);
                                width /= 2;
                                height /= 2;
                                mipmapLevels--;
                            }
                        }
                    }
                }

                // Create texture object
                glTexture.generate(separateMipmaps ? (mipmapLevels + 1) : 1);

                if (!separateMipmaps) {
                    // A single object is bound once here; in the separate case each level's object
                    // is bound inside the loop.
                    GLES30.glBindTexture(textureType, glTexture.textures[0]);
                }

                for (int mipLevel = 0; mipLevel <= mipmapLevels; ++mipLevel) {
                    if (separateMipmaps) {
                        GLES30.glBindTexture(textureType, glTexture.textures[mipLevel]);
                    }

                    // Level sizes round up from the possibly dropped base: width 1001 at level 3
                    // gives (1001 + 7) >> 3 = 126.
                    int dimDivisor = (1 << mipLevel);
                    int mipLevelWidth = (width + dimDivisor - 1) >> mipLevel;
                    int mipLevelHeight = (height + dimDivisor - 1) >> mipLevel;

                    // Reads one length-prefixed image per face. For cube maps, successive faces
                    // map to consecutive enum values starting at GL_TEXTURE_CUBE_MAP_POSITIVE_X.
                    for (int subIndex = 0; subIndex < cube; ++subIndex) {
                        int glTextureType = (cube == 1 ? GLES20.GL_TEXTURE_2D : (GLES30.GL_TEXTURE_CUBE_MAP_POSITIVE_X + subIndex));
                        int dataSize = Utils.readUintLEB128(texturesStream);
                        // Rejects negative lengths, or lengths beyond the staging buffer's
                        // capacity, before any bytes are read into it.
                        checkDataSize(dataSize, temporaryDataBuffer);

                        Utils.readBytesToBuffer(texturesStream, temporaryDataBuffer, dataSize);

                        // With separate mipmaps every image goes into level 0 of its own object;
                        // otherwise mipLevel picks the level within the single object.
                        if (compressed) {
                            GLES30.glCompressedTexImage2D(glTextureType, (separateMipmaps ? 0 : mipLevel), internalFormat,
                                    mipLevelWidth, mipLevelHeight, 0, dataSize, temporaryDataBuffer);
                        } else {
                            GLES30.glTexImage2D(glTextureType, (separateMipmaps ? 0 : mipLevel), internalFormat,
                                    mipLevelWidth, mipLevelHeight, 0, internalFormat,
                                    pixelFormatType, temporaryDataBuffer);
                        }
                        // A GL error from this upload becomes OutOfMemoryException, which drives
                        // the retry in readAndLoadTexturesV0, or TextureDataLoadException.
                        checkTextureLoading();
                    }

                    if (separateMipmaps) {
                        // Each separate-level object is a single-level texture, so it gets plain
                        // linear filtering with no mipmap minification.
                        GLES30.glTexParameteri(textureType, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
                        GLES30.glTexParameteri(textureType, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
                        GLES30.glTexParameteri(textureType, GLES30.GL_TEXTURE_WRAP_S, repeatType == 0 ? GLES30.GL_REPEAT : GLES30.GL_CLAMP_TO_EDGE);
                        GLES30.glTexParameteri(textureType, GLES30.GL_TEXTURE_WRAP_T, repeatType == 0 ? GLES30.GL_REPEAT : GLES30.GL_CLAMP_TO_EDGE);
                        Utils.glSetAnisotropyLevel(maxAnisotropyLevel);
                    }

                    // For an uncompressed single object that expects more levels, GL generates
                    // them right after level 0 is uploaded. Later loop iterations then overwrite
                    // those levels with the stream's own images.
                    if (!separateMipmaps && !compressed && mipLevel == 0 && mipmapLevels > 0) {
                        GLES30.glGenerateMipmap(textureType);
                    }
                }

                if (!separateMipmaps) {
                    GLES30.glTexParameteri(textureType, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
                    // Uses trilinear minification only when the object has levels beyond the base.
                    GLES30.glTexParameteri(textureType, GLES30.GL_TEXTURE_MIN_FILTER,
                            mipmapLevels == 0 ? GLES30.GL_LINEAR : GLES30.GL_LINEAR_MIPMAP_LINEAR);
                    GLES30.glTexParameteri(textureType, GLES30.GL_TEXTURE_WRAP_S, repeatType == 0 ? GLES30.GL_REPEAT : GLES30.GL_CLAMP_TO_EDGE);
                    GLES30.glTexParameteri(textureType, GLES30.GL_TEXTURE_WRAP_T, repeatType == 0 ? GLES30.GL_REPEAT : GLES30.GL_CLAMP_TO_EDGE);
                    Utils.glSetAnisotropyLevel(maxAnisotropyLevel);
                }
            }


        } finally {
            // Drains every pending GL error, logging each at debug level, so errors from this pass
            // are not reported by later glGetError checks.
            int error;
            while ((error = GLES30.glGetError()) != GLES20.GL_NO_ERROR) {
                Log.d("TEX LOAD", "Tex load error " + error);
            }
            // Unbinds both targets so no loaded texture stays bound after either success or
            // failure.
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_CUBE_MAP, 0);
        }
    }

    /**
     * Validates the V2 stream prefix: a fixed 32-bit magic value, then the byte 't', then LEB128
     * fields that must read 1, 1 and 0. Any mismatch throws InvalidTextureHeaderException, with
     * the stream partly consumed.
     */
    private void readV2Header(ConvenientStreamReader streamReader) throws Exception {
        // Expected header magic, followed by 't'
        if (streamReader.readInt32() != 0x656E7256) {
            throw new InvalidTextureHeaderException();
        }
        if (streamReader.readUInt8() != 't') {
            throw new InvalidTextureHeaderException();
        }

        // Version
        if (streamReader.readUintLEB128() != 1) {
            throw new InvalidTextureHeaderException();
        }

        // Major Version
        if (streamReader.readUintLEB128() != 1) {
            throw new InvalidTextureHeaderException();
        }

        // Minor Version
        if (streamReader.readUintLEB128() != 0) {
            throw new InvalidTextureHeaderException();
        }
    }


    /**
     * Reads the header and a LEB128 texture count, then hands each record in turn to loadTextureV2
     * on the same stream. Each record must therefore be read to its last byte for the next one to
     * start at the right offset. There is no retry here: an exception from any record propagates
     * from this method.
     */
    private Texture[] readAndLoadTexturesV2(ByteBuffer temporaryDataBuffer) throws Exception {

        int maxAnisotropyLevel = Utils.glAnisotropyLevel();

        InputStream inputStream = provider.provideTexturesStream();
        ConvenientStreamReader streamReader = new ConvenientStreamReader(inputStream);
        readV2Header(streamReader);

        // The array length comes straight from the stream; a count of zero returns an empty array.
        Texture[] textures = new Texture[streamReader.readUintLEB128()];

        for ( int textureIndex = 0; textureIndex < textures.length; ++textureIndex ) {
            // The lookup key is the record's position in the stream.
            boolean separateMipmaps = separateMipmapTextures.contains(textureIndex);
            textures[textureIndex] = loadTextureV2(inputStream, temporaryDataBuffer, separateMipmaps, maxAnisotropyLevel);
        }
        inputStream.close();

        return textures;
    }

    /**
     * Reads one V2 record: face flag, size, wrap, scale and a ChannelConfiguration. Then, for each
     * component texture the configuration declares, it reads that component's format, mip flag and
     * image data. Each component becomes its own GLTexture, or one per level when separateMipmaps
     * is set, and all are attached to one GLCompositTexture. The base level may be moved down so
     * the largest dimension fits the GPU limit; the skipped levels are read and discarded.
     */
    private GLCompositTexture loadTextureV2(InputStream inputStream, ByteBuffer temporaryDataBuffer,
                                            boolean separateMipmaps, int maxAnisotropyLevel) throws Exception {

        ((Buffer) temporaryDataBuffer).limit(temporaryDataBuffer.capacity());

        ConvenientStreamReader streamReader = new ConvenientStreamReader(inputStream);

        // Here 0 means 2D and any nonzero value means a cube map, whereas in the V0 layout this
        // field is the face count.
        int cube = streamReader.readUintLEB128();
        int textureType = (cube == 0 ? GLES20.GL_TEXTURE_2D : GLES30.GL_TEXTURE_CUBE_MAP);
        int[] cubeTypeConstants;
        // The array length sets how many images each mip level holds: 1 for 2D, or 6 for cube maps
        // in the listed order.
        if (cube == 0) {
            cubeTypeConstants = new int[] { GLES20.GL_TEXTURE_2D };
        } else {
            // Cube map texture types
            cubeTypeConstants = new int[] {
                    GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_X, GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_X,
                    GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_Y, GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_Y,
                    GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_Z, GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_Z };
        }

        int width = streamReader.readUintLEB128();
        int height = streamReader.readUintLEB128();

        int wrapInt = streamReader.readUintLEB128();
        int wrapType = wrapInt == 0 ? GLES20.GL_REPEAT : GLES20.GL_CLAMP_TO_EDGE;

        float scale = streamReader.readFloat32();


        // Queried once before the component loop, since every component shares the same target.
        int maxTextureSize = getMaxTextureSize(textureType);

        // Read the channel configuration, which defines the textures to be created
        ChannelConfiguration channelConfig = new ChannelConfiguration(streamReader);
        final int numTextures = channelConfig.getTextureCount();

        GLTexture glTextures[] = new GLTexture[numTextures];

        GLCompositTexture compositTexture = new GLCompositTexture(textureType, channelConfig);
        compositTexture.scale = scale;

        // All components share width, height, wrap and target, but each carries its own format and
        // mip data, one after another.
        for ( int textureIndex = 0; textureIndex < numTextures; ++textureIndex ) {
            // Unlike V0, the compressed flag is a LEB128 value, and only exactly 1 counts as
            // compressed.
            boolean compressed = (streamReader.readUintLEB128() == 1);
            int internalFormat = streamReader.readUintLEB128();
            int pixelFormatType = (compressed ? 0 : streamReader.readUintLEB128());

            // Check the mip map levels required
            int maxDim = Math.max(width, height);
            boolean hasMipmaps = streamReader.readUInt8() > 0;
            // Uses the same count as V0: levels above the base until 2^n >= maxDim, for example 13
            // for a dimension of 8192.
            int requiredMipLevels = 0;
            if ( hasMipmaps) {
                while ( requiredMipLevels < Integer.SIZE - 1 && (1 << requiredMipLevels) < maxDim ) ++requiredMipLevels;
            }

            // Number of mip levels in this file
            int mipLevelsInData = streamReader.readUintLEB128();
            // Because any nonzero value throws, minimumLevel below always starts from 0.
            if ( mipLevelsInData > 0 ) {
                // Separate mip levels are not yet implemented
                Log.d("TEXTURE_LOAD", "Mipmaps from other files are not currently supported" );
                throw new TextureDataLoadException();
            }

            // Drop if necessary based on the GPU's max texture size
            int minimumLevel = mipLevelsInData;
            while( (maxDim >> minimumLevel) > maxTextureSize ) ++minimumLevel;

            // Non compliant textures can't be loaded
            if ( minimumLevel > requiredMipLevels ){
                Log.d("TEXTURE_LOAD", "Unable to load texture: size too large, has no mipmaps small enough");
                throw new TextureDataLoadException();
            }

            // Counts the levels left above the new base: with 13 required and 1 dropped, 12
            // remain, so 13 images per face are read and uploaded.
            int mipLevels = requiredMipLevels - minimumLevel;

            // Fix the required width and height of this component
            int scaledWidth = width >> minimumLevel;
            // The base size after dropping uses a floor shift, so 8191 x 4000 dropped by one level
            // becomes 4095 x 2000.
            int scaledHeight = height >> minimumLevel;

            // Skip uncessesary mip maps
            for (int i = mipLevelsInData; i < minimumLevel; ++i ) {
                // Discards every face of each dropped level, using each length prefix to know how
                // far to skip.
                for (int k = 0; k < cubeTypeConstants.length; ++k ) {
                    int dataSize = streamReader.readUintLEB128();
                    streamReader.skip(dataSize);

                    Log.d("TEXTURE_LOAD", "Skipping " + dataSize + " bytes" );
                }
            }


            // Generate the texture object
            GLTexture texture = new GLTexture(textureType);
            texture.generate(separateMipmaps ? (mipLevels + 1) : 1);
            glTextures[textureIndex] = texture;


            // Read and load the remaining mipmaps
            for ( int mipLevelIndex = 0; mipLevelIndex <= mipLevels; ++mipLevelIndex ) {
                // Level sizes round up from the dropped base: 4095 at level 1 gives (4095 + 1) >>
                // 1 = 2048.
                int divisor = 1 << mipLevelIndex;
                int mipLevelWidth = (scaledWidth + divisor - 1) >> mipLevelIndex;
                int mipLevelHeight = (scaledHeight + divisor - 1) >> mipLevelIndex;

                for ( int i = 0; i < cubeTypeConstants.length; ++i ) {
                    int platformInternalGLTextureType = cubeTypeConstants[i];
                    int dataSize = streamReader.readUintLEB128();
                    checkDataSize(dataSize, temporaryDataBuffer);

                    // The bytes are always consumed, even when the upload below is skipped, so the
                    // stream stays aligned with the next image.
                    Utils.readBytesToDirectBuffer(inputStream, temporaryDataBuffer, dataSize);

                    // Bind the texture, if this has separate mipilevels then load them in separate textures
                    if ( !separateMipmaps || mipLevelIndex < texture.textureCount() ) {
                        int textureIndexToBind = ( separateMipmaps ? mipLevelIndex : 0 );
                        int mipLevelToLoad = ( separateMipmaps ? 0 : mipLevelIndex );

                        GLES30.glBindTexture(textureType, texture.textures[textureIndexToBind]);

                        if (compressed) {
                            GLES30.glCompressedTexImage2D(platformInternalGLTextureType, mipLevelToLoad, internalFormat,
                                    mipLevelWidth, mipLevelHeight, 0, dataSize, temporaryDataBuffer);
                        } else {
                            GLES30.glTexImage2D(platformInternalGLTextureType, mipLevelToLoad, internalFormat,
                                    mipLevelWidth, mipLevelHeight, 0, internalFormat, pixelFormatType, temporaryDataBuffer);
                        }

                        // Checks for a GL error right after each upload, so the logged face, level
                        // and sizes belong to the failing image.
                        int error = GLES30.glGetError();
                        if ( error != GLES30.GL_NO_ERROR ) {
                            // A failure on a separate level above 0 calls trimMipmaps and loading
                            // continues. A failure on the base level, or on a single object, fails
                            // the whole load: GL_OUT_OF_MEMORY becomes OutOfMemoryException and
                            // any other error TextureDataLoadException.
                            if ( separateMipmaps && mipLevelIndex > 0 ) {
                                texture.trimMipmaps(mipLevels);
                            } else {
                                Log.d( "TEXTURE_LOAD", "Error " + error + " while loading textures.\n"
                                + "TexIndex #" + textureIndex + " is " + (compressed ? ( "packed (0x" + internalFormat + ")" ) : "unpacked" )
                                        + ", mip level = " + mipLevelIndex + "/" + mipLevels
                                        + ", width = " + mipLevelWidth + "/" + scaledWidth
                                        + ", height = " + mipLevelHeight + "/" + scaledHeight
                                        + ", data size = " + dataSize
                                                + (cubeTypeConstants.length > 1 ? ", page = " + i + "/" + cubeTypeConstants.length : "" )
                                        + (separateMipmaps ? ", load mipmaps separate" : "")
                                );
                                throw error == GLES30.GL_OUT_OF_MEMORY ? new OutOfMemoryException() : new TextureDataLoadException();
                            }
                        }
                    }
                } // Page loop

                // The separate-level object is still bound from its last face upload, so its
                // parameters are set here; anisotropy is applied only above level 1.
                if ( separateMipmaps && mipLevelIndex < texture.textureCount()) {
                    GLES30.glTexParameteri(textureType, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
                    GLES30.glTexParameteri(textureType, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
                    GLES30.glTexParameteri(textureType, GLES30.GL_TEXTURE_WRAP_S, wrapType);
                    GLES30.glTexParameteri(textureType, GLES30.GL_TEXTURE_WRAP_T, wrapType);
                    if ( maxAnisotropyLevel > 1 ) {
                        Utils.glSetAnisotropyLevel(maxAnisotropyLevel);
                    }
                }

                // Generate mipmaps
                if (!compressed && (mipLevels == 0 || (!separateMipmaps && mipLevelIndex == 0))) {
                    // Uncompressed textures get GL-generated levels when they have no stored
                    // levels beyond the base. For a single object they are also generated right
                    // after the base upload, and later stream levels then overwrite them.
                    // Compressed textures never get generated levels.
                    GLES30.glGenerateMipmap(textureType);
                }
            } // MipLevel loop

            // Parameters if we use a single texture
            if ( !separateMipmaps ) {
                // A single object gets its parameters once, after all its levels are uploaded and
                // while it is still bound.
                GLES30.glTexParameteri(textureType, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
                GLES30.glTexParameteri(textureType, GLES30.GL_TEXTURE_MIN_FILTER,
                        mipLevels == 0 ? GLES30.GL_LINEAR : GLES30.GL_LINEAR_MIPMAP_LINEAR );
                GLES30.glTexParameteri(textureType, GLES30.GL_TEXTURE_WRAP_S, wrapType);
                GLES30.glTexParameteri(textureType, GLES30.GL_TEXTURE_WRAP_T, wrapType);

                if ( maxAnisotropyLevel > 1 ) {
                    Utils.glSetAnisotropyLevel(maxAnisotropyLevel);
                }
            }
        }

        // The array order matches the component order declared by the channel configuration.
        compositTexture.componentTextures = glTextures;
        return compositTexture;
    }


    // -----------------------------------------------------------------------------------------------------------------

    public ChannelConfiguration[] readConfigurations() throws Exception {
        // Opens its own stream and walks the whole V2 layout only to collect each texture's
        // ChannelConfiguration, creating no GL textures. It still queries the GL size limit, so it
        // needs a current context and throws for the same oversize textures that loadTextureV2
        // rejects.
        InputStream texturesStream = provider.provideTexturesStream();
        ConvenientStreamReader streamReader = new ConvenientStreamReader(texturesStream);

        // Read the header
        readV2Header(streamReader);

        ChannelConfiguration[] channelConfigurations = new ChannelConfiguration[streamReader.readUintLEB128()];

        // Read each texture
        for ( int index = 0; index < channelConfigurations.length; ++index ) {
            boolean separateMipmaps = separateMipmapTextures.contains(index);
            Log.d("CONFIGREAD", "READING CONFUGURATION " + index);
            channelConfigurations[index] = readConfiguration( texturesStream, separateMipmaps);
        }
        texturesStream.close();

        return channelConfigurations;
    }

    /**
     * Mirrors loadTextureV2's read order field for field, skipping image data instead of uploading
     * it. Any change to the V2 layout must be made in both methods, or later records will be read
     * from the wrong offset.
     */
    private ChannelConfiguration readConfiguration(InputStream inputStream,
                                                   boolean separateMipmaps) throws Exception {

        ConvenientStreamReader streamReader = new ConvenientStreamReader(inputStream);

        int cube = streamReader.readUintLEB128();
        int textureType = (cube == 0 ? GLES20.GL_TEXTURE_2D : GLES30.GL_TEXTURE_CUBE_MAP);
        int[] cubeTypeConstants;

        if (cube == 0) {
            cubeTypeConstants = new int[] { GLES20.GL_TEXTURE_2D };
        } else {
            // Cube map texture types
            cubeTypeConstants = new int[] {
                    GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_X, GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_X,
                    GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_Y, GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_Y,
                    GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_Z, GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_Z };
        }

        int width = streamReader.readUintLEB128();
        int height = streamReader.readUintLEB128();

        streamReader.readUintLEB128(); // wrap type
        streamReader.readFloat32(); // scale


        // Used only to reproduce loadTextureV2's oversize check, so this method fails on the same
        // textures.
        int maxTextureSize = getMaxTextureSize(textureType);

        // Read the channel configuration, which defines the textures to be created
        ChannelConfiguration channelConfig = new ChannelConfiguration(streamReader);
        final int numTextures = channelConfig.getTextureCount();


        for ( int textureIndex = 0; textureIndex < numTextures; ++textureIndex ) {
            boolean compressed = (streamReader.readUintLEB128() == 1);
            streamReader.readUintLEB128(); // internal format
            if (!compressed) {
                streamReader.readUintLEB128(); // pixel format type
            }

            // Check the mip map levels required
            int maxDim = Math.max(width, height);
            boolean hasMipmaps = streamReader.readUInt8() > 0;
            int requiredMipLevels = 0;
            if ( hasMipmaps) {
                while ( requiredMipLevels < Integer.SIZE - 1 && (1 << requiredMipLevels) < maxDim ) ++requiredMipLevels;
            }

            // Number of mip levels in this file
            int mipLevelsInData = streamReader.readUintLEB128();
            if ( mipLevelsInData > 0 ) {
                // Separate mip levels are not yet implemented
                Log.d("TEXTURE_LOAD", "Mipmaps from other files are not currently supported" );
                throw new TextureDataLoadException();
            }

            // Drop if necessary based on the GPU's max texture size
            int minimumLevel = mipLevelsInData;
            while( (maxDim >> minimumLevel) > maxTextureSize ) ++minimumLevel;

            // Non compliant textures can't be loaded
            if ( minimumLevel > requiredMipLevels ){
                Log.d("TEXTURE_LOAD", "Unable to load texture: size too large, has no mipmaps small enough");
                throw new TextureDataLoadException();
            }

            int mipLevels = requiredMipLevels - minimumLevel;

            // Fix the required width and height of this component
            int scaledWidth = width >> minimumLevel;
            int scaledHeight = height >> minimumLevel;

            // Skip uncessesary mip maps
            for (int i = mipLevelsInData; i < minimumLevel; ++i ) {
                // Dropped levels here and the remaining levels below are both skipped, so
                // requiredMipLevels + 1 levels of every face are consumed whatever the GPU limit:
                // with 13 required and 1 dropped, that is 1 + 13 = 14.
                for (int k = 0; k < cubeTypeConstants.length; ++k ) {
                    int dataSize = streamReader.readUintLEB128();
                    streamReader.skip(dataSize);
                }
            }



            int totalMipMapLevels = (separateMipmaps ? mipLevels + 1 : 1 );

            // Skip the data of the remaining mipmaps
            for ( int mipLevelIndex = 0; mipLevelIndex <= mipLevels; ++mipLevelIndex ) {
                for ( int i = 0; i < cubeTypeConstants.length; ++i ) {
                    int platformInternalGLTextureType = cubeTypeConstants[i];
                    // Each image is a LEB128 length followed by that many bytes, so it can be
                    // skipped without knowing its format.
                    int dataSize = streamReader.readUintLEB128();

                    streamReader.skip(dataSize);
                } // Page loop
            } // MipLevel loop

        }

        // The configuration is read before the component data, so it is returned only after that
        // data has been skipped, leaving the stream at the next record.
        return channelConfig;

    }

    // -----------------------------------------------------------------------------------------------------------------

    private static void checkDataSize(int dataSize, ByteBuffer buffer) throws Exception {
        // Checks against capacity, not the current limit. Callers reset the limit to capacity
        // before reading: V0 once per call, V2 once per record.
        if (dataSize < 0 || dataSize > buffer.capacity()) {
            throw new TextureDataLoadException();
        }
    }

    /**
     * Reads one GL error code. GL_OUT_OF_MEMORY becomes OutOfMemoryException, which
     * readAndLoadTexturesV0 may retry, and any other error becomes TextureDataLoadException.
     */
    private void checkTextureLoading() throws Exception{
        int error = GLES30.glGetError();
        if (error != GLES30.GL_NO_ERROR) {
            if (error == GLES30.GL_OUT_OF_MEMORY) {
                throw  new OutOfMemoryException();
            }
            throw new TextureDataLoadException();
        }
    }
}
