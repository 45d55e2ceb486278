/*
 * Stands in for the Windows user32.dll on Linux, so that TouhouWrapper can load "user32"
 * through JNA. Only the functions TouhouWrapper calls are here, and each one answers what
 * Windows answers on failure: a NULL window, 0 or FALSE. No window is ever found or moved.
 * FindWindowW is the name jna-platform's User32.INSTANCE looks up (W32APIOptions, Unicode).
 */

/* HWND FindWindowW(LPCWSTR lpClassName, LPCWSTR lpWindowName) */
void *FindWindowW(const void *className, const void *windowName) {
	return 0;
}

/* DWORD GetWindowThreadProcessId(HWND hWnd, LPDWORD lpdwProcessId) */
unsigned int GetWindowThreadProcessId(void *window, unsigned int *processId) {
	return 0;
}

/* BOOL MoveWindow(HWND hWnd, int X, int Y, int nWidth, int nHeight, BOOL bRepaint) */
int MoveWindow(void *window, int x, int y, int width, int height, int repaint) {
	return 0;
}
