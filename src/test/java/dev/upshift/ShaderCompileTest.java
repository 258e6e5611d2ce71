/*
 * Lists the mod's core shader folder, expects exactly seven files and runs glslangValidator on
 * each one, treating a .vsh file as a vertex stage and anything else as a fragment stage; a
 * nonzero exit fails the test with the validator's own output.
 */
package dev.upshift;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class ShaderCompileTest {

    @Test
    void everyShaderCompilesWithGlslang() throws Exception {
        List<Path> shaders;
        try (Stream<Path> files = Files.list(Path.of("src/main/resources/assets/upshift/shaders/core"))) {
            // Sorting fixes the order in which shaders are checked and listed in a failure
            // message.
            shaders = files.sorted().toList();
        }
        assertEquals(7, shaders.size(), shaders.toString());
        for (Path shader : shaders) {
            String stage = shader.toString().endsWith(".vsh") ? "vert" : "frag";
            Process glslang = new ProcessBuilder("glslangValidator", "-S", stage, shader.toString())
                    .redirectErrorStream(true).start();
            // Output is read to the end before waitFor, so a validator that writes a lot cannot
            // block on a full pipe.
            String output = new String(glslang.getInputStream().readAllBytes());
            assertEquals(0, glslang.waitFor(), shader + ": " + output);
        }
    }
}
