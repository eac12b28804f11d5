package app.concurrent;

/**
 * The base that Futures extends; it adds nothing of its own.
 */
abstract class FuturesBase {
}
