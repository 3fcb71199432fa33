/*
 * Pairs a label with a boxed Double score, which may therefore be null.
 */
package com.apps.ips.rubricscorer3;

class NamedScore {
    String label;
    Double score;

    NamedScore(String label, Double score) {
        this.label = label;
        this.score = score;
    }
}
