package com.miretra.mea2.models.configurations;

/**
 * Settings for an Artez button; it has none yet.
 */
public interface ArtezButtonConfig {
}
