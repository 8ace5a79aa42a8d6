/**
 * GameScreen builds three of these and keeps none: no member is ever used.
 */
final class Effect
{
}
