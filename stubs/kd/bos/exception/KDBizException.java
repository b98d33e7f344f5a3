// Stand-in for the platform's class: a business error shown to the user.
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(ErrorCode code, Object... args) {
        super(code.getMessage());
    }

    public KDBizException(Throwable cause, ErrorCode code, Object... args) {
        super(code.getMessage(), cause);
    }
}
