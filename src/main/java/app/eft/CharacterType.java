package app.eft;

/**
 * Character types.
 */

enum CharacterType
{
    NUMERIC,
    BINARY,
    ALPHA
}
