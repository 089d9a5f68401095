/**
 * Plain mutable holder with package-private fields and no behaviour: one input event for the
 * game model. type 1 is a direction key; keyMask holds 1 left, 2 down, 4 right or 8 up.
 */
public final class InputState {
	int type;
	int keyMask;
}
