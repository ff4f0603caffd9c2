package tw.com.galtalio.p2pnat;

/**
 * 网络处理回调函数
 */
public interface NetworkCallback{
    /**
     * 操作结果
     *
     * @param iCommand
     * @param iErrorCode
     * @param dpData
     * @param iLength
     */
    void success(int iCommand,int iErrorCode,byte [] dpData,int iLength);
}
