/*
 * Caches shaders by the configuration string each material computes, so materials with equal
 * configurations share one UnityShader. Subclasses supply createShader, and the base version logs
 * and throws. recycleShaders recycles every cached shader and empties the cache, so later requests
 * build new ones. The inner Helper formats values for shader source.
 */
package io.dranedex.viewer.android.engine.sceneReading.shaders;

import android.util.Log;

import io.dranedex.viewer.android.engine.sceneReading.materials.Material;
import io.dranedex.viewer.android.engine.utils.exceptions.CreateShaderNotOverriddenException;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.HashMap;

public abstract class UnityShaderProviderBase implements UnityShaderProvider {

    private HashMap<String, UnityShader> existingShaders = new HashMap<>();

    @Override
    public UnityShader provideShader(Material material) throws Exception {
        String shaderConfiguration = material.calculateShaderConfiguration();
        // On a cache miss createShader runs once and its result is stored. If it throws, the cache
        // is left unchanged.
        UnityShader shader = existingShaders.get(shaderConfiguration);
        if (shader != null) {
            return shader;
        } else {
            shader = createShader(material);
            existingShaders.put(shaderConfiguration, shader);
            return shader;
        }
    }

    protected UnityShader createShader(Material material) throws Exception {
        Log.wtf("UnityShaderProviderBase", "createShader should be overridden by subclasses");
        throw new CreateShaderNotOverriddenException();
    }

    public void recycleShaders() {
        for (UnityShader s : existingShaders.values()) {
            s.recycle();
        }
        existingShaders.clear();
    }

    public class Helper {
        private boolean useLinearColors;
        private NumberFormat format;

        public Helper(boolean useLinearColors) {
            this.useLinearColors = useLinearColors;
            // The decimal separator is fixed to '.' and grouping is off, so the output does not
            // depend on the device locale. With 1 to 12 fraction digits, 2f becomes "2.0", 1000f
            // becomes "1000.0" and 0.5f becomes "0.5".
            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            symbols.setDecimalSeparator('.');
            format = new DecimalFormat("", symbols);
            format.setGroupingUsed(false);
            format.setMinimumFractionDigits(1);
            format.setMaximumFractionDigits(12);
        }

        String ColorCorrection(String color) {
            return useLinearColors ? "sqr(" + color + ")" : color;
        }

        /**
         * With linear colors the value is squared, so 0.5 becomes 0.25. ColorCorrection wraps a
         * source expression the same way, turning c into sqr(c).
         */
        float ConvertColor(float color) {
            return useLinearColors ? (float) Math.pow(color, 2) : color;
        }

        String ToFloatString(float f) {
            return format.format(f);
        }

    }
}
