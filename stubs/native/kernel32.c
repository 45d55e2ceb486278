/*
 * Stands in for the Windows kernel32.dll on Linux, so that TouhouWrapper can load "kernel32"
 * through JNA. Only the functions TouhouWrapper calls are here, and each one answers what
 * Windows answers on failure: a NULL handle or FALSE. No process is ever opened or read.
 */

/* HANDLE OpenProcess(DWORD dwDesiredAccess, BOOL bInheritHandle, DWORD dwProcessId) */
void *OpenProcess(unsigned int desiredAccess, int inheritHandle, unsigned int processId) {
	return 0;
}

/* BOOL CloseHandle(HANDLE hObject) */
int CloseHandle(void *object) {
	return 0;
}

/* BOOL ReadProcessMemory(HANDLE hProcess, LPCVOID lpBaseAddress, LPVOID lpBuffer, SIZE_T nSize, SIZE_T *lpNumberOfBytesRead) */
int ReadProcessMemory(void *process, const void *baseAddress, void *buffer, unsigned long size, void *numberOfBytesRead) {
	return 0;
}
