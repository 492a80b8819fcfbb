/*
 * Stand-in for CameraX (androidx.camera), which no registry here serves: a camera that delivers
 * no frames by itself. Only the members ScannerActivity calls are here.
 */
package androidx.camera.core;

import java.util.concurrent.Executor;

/**
 * Keeps the analyzer and its executor; a camera hands each frame to the analyzer on that
 * executor.
 */
public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    Executor executor;
    Analyzer analyzer;

    private ImageAnalysis() {
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public static final class Builder {
        /** Only the latest frame is ever kept; a camera without frames queues none anyway. */
        public Builder setBackpressureStrategy(int strategy) {
            // The strategy argument is dropped here, while CameraX keeps it on the built use case.
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
