// What the recompiled code calls but the game's executable does not hold.
#include "ps2_recompiled_stubs.h"

extern "C" void ps2_syscall(R5900Context *ctx, unsigned int code) {
    // The kernel call's number comes back in v0.
    ctx->r[2] = code;
}
