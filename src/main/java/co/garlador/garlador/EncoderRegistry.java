package co.garlador.garlador;

/** Kept by MediaEncoder; holds nothing yet. */
class EncoderRegistry {
}
