/*
 * Immutable value for one circle hypothesis produced by RingFitter.searchCandidates: centre,
 * radius, the ranking score, the clamped confidence and the edge support. equals compares all six
 * fields with Float.compare, so NaN matches NaN and 0.0 differs from -0.0. hashCode folds the same
 * six fields with factor 31, so equal candidates hash alike.
 */
package app.detect;

import app.benchmark.CommonUtils;

public final class Candidate {
    public final float centerX;
    public final float centerY;
    public final float radius;
    /**
     * Unbounded ranking value; searchCandidates keeps a candidate only when this strictly exceeds
     * the current best's score.
     */
    public final float score;
    public final float confidence;
    /**
     * Share of usable ring samples whose colour delta reached the threshold, always between 0 and
     * 1.
     */
    public final float support;

    public Candidate(float centerX, float centerY, float radius, float score, float confidence, float support) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.radius = radius;
        this.score = score;
        this.confidence = confidence;
        this.support = support;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Candidate)) {
            return false;
        }
        Candidate other = (Candidate) o;
        return Float.compare(centerX, other.centerX) == 0
                && Float.compare(centerY, other.centerY) == 0
                && Float.compare(radius, other.radius) == 0
                && Float.compare(score, other.score) == 0
                && Float.compare(confidence, other.confidence) == 0
                && Float.compare(support, other.support) == 0;
    }

    @Override
    public final int hashCode() {
        // centerX seeds the hash, and the middle fields pass through CommonUtils.hashFloat with
        // factor 31. support is added last without a multiply.
        int hash = Float.hashCode(centerX) * 31;
        hash = CommonUtils.hashFloat(centerY, hash, 31);
        hash = CommonUtils.hashFloat(radius, hash, 31);
        hash = CommonUtils.hashFloat(score, hash, 31);
        hash = CommonUtils.hashFloat(confidence, hash, 31);
        return Float.hashCode(support) + hash;
    }

    @Override
    public final String toString() {
        return "Candidate(x=" + centerX + ", y=" + centerY + ", radius=" + radius + ", score=" + score
                + ", confidence=" + confidence + ", support=" + support + ")";
    }
}
