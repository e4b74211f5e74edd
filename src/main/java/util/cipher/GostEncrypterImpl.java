package util.cipher;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.sql.Timestamp;

import jwcl.JWLib;

import util.TaskQueue;
import util.io.IONotificationTask;
import util.io.TaskStopMonitor;
import util.io.file.FileIOMaster;
import util.jAdv.BAdv;
import util.jAdv.ByteBufferOutputStream;
import util.jAdv.JAdv;
import util.jAdv.StrAdv;
import util.jAdv.TimeInterval;

/**
 * Реализация класса шифрования 
 */
public class GostEncrypterImpl implements Encrypter {
	/**
	 * Константа длины ключа шифрования 
	 */
	public static final int KEY_LENGTH = 32;
	//размер блока шифрования в байтах
	private static final short cryptChunk = 8;
	private int fileReadStep = 640000;
	private int minKeyPhraseLength = 24;
	private boolean doLoggingProgress = false;
	private byte[] subKey = new byte[4];
	private byte[] tmpBuf = new byte[cryptChunk];
	
	//Наборы замен из блоков шифрования
	private byte[][] substitutions = defaultSubstitutions;
			
	private static final byte[][] defaultSubstitutions = {
			{0x0B, 0x2, 0xC, 0xD, 0xA, 0x0, 0x7, 0x1, 0xE, 0x3, 0x5, 0xF, 0x4, 0x8, 0x6, 0x9},
			{0x9, 0x8, 0xB, 0x2, 0xE, 0x4, 0xA, 0xD, 0x5, 0x1, 0x7, 0xC, 0x6, 0x3, 0xF, 0x0},
			{0xC, 0xD, 0x9, 0x1, 0xE, 0x0, 0x5, 0x7, 0x4, 0x8, 0xA, 0xB, 0x3, 0xF, 0x2, 0x6},
			{0x9, 0x0, 0xF, 0x8, 0x2, 0x3, 0xC, 0x5, 0xE, 0x4, 0x1, 0x6, 0xB, 0xA, 0x7, 0xD},
			{0x7, 0xA, 0x4, 0xE, 0xD, 0x3, 0x9, 0xF, 0x5, 0x2, 0x0, 0x8, 0x1, 0xB, 0x6, 0xC},
			{0x2, 0xA, 0xE, 0x3, 0xF, 0xC, 0x5, 0x7, 0x1, 0xB, 0x8, 0x4, 0x0, 0xD, 0x6, 0x9},
			{0x7, 0x5, 0xC, 0xD, 0x4, 0x3, 0x6, 0xA, 0xF, 0x9, 0x0, 0xB, 0x2, 0xE, 0x8, 0x1},
			{0x3, 0x5, 0xD, 0x4, 0x0, 0x1, 0x7, 0x6, 0xE, 0xF, 0x2, 0x9, 0x8, 0xB, 0xC, 0xA}
	};
	
	private final int _11bit = 0xFFE00000;//маска старших 11 бит для циклического сдвига
	
	/**
	 * @return размер файла шифруемых единовременно
	 */
	public int getFileReadStep() {
		return fileReadStep;
	}

	/**
	 * Установка значения размера файла шифруемых единовременно
	 * @param fileReadStep размер файла шифруемых единовременно
	 */
	public void setFileReadStep(int fileReadStep){
		this.fileReadStep = Math.max(cryptChunk, fileReadStep/cryptChunk*cryptChunk);
		//проверим корректировку feedBackStep
		setFeedBackStep(getFeedBackStep());
	}
	
	/**
	 * Извлечение из файла предыдущей синхропосылки
	 * @param lf
	 * @param lposition
	 * @param lscBuf
	 * @throws IOException
	 */
	private void extractLastSynchro(File lf, long lposition, byte[] lscBuf) throws IOException {
		FileInputStream linS = null;
		try{
			linS = new FileInputStream(lf);
			FileChannel lch = linS.getChannel();
			lch.position(lposition-cryptChunk);
			linS.read(lscBuf, 0, cryptChunk);
			if (doLoggingProgress)
				System.out.println("JWCipherLib Offset: "+lposition+", SC: "+BAdv.toHexString(lscBuf, true));
		}finally{
			if (linS != null)
				linS.close();
		}
	}

	private EncryptionWay encriptionWay = EncryptionWay.GAMMA_FEEDBACK;
	
	@Override
	public boolean encryptFile(String lfileToCrypt, String lfileCrypted, EncryptionListener listener,
			long lresumeFrom, long lastMAC)
			throws EncryptionException, IOException {
		if (doLoggingProgress)
			System.out.println("JWCipherLib EncriptionWay: "+getEncryptionWay());
		if (getEncryptionWay().equals(EncryptionWay.ORDINARY_SUBSTITUTION)){
			//обычная замена
			encryptFileByTheOrdinarySubstitutonWay(lfileToCrypt, lfileCrypted);
			return true;
		}
		//по умолчанию есть GAMMA_FEEDBACK режим
		else if (getEncryptionWay().equals(EncryptionWay.GAMMA_FEEDBACK)){
			//гаммирование с обратной связью
			return encryptFileByTheGammaFeedbackWay(
				lfileToCrypt, lfileCrypted, listener, lresumeFrom, lastMAC);
		}
		else throw new InvalidEncriptionWay("Используется неизвестный режим: "+getEncryptionWay());
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean encryptFile(String lfileToCrypt, String lfileCrypted, EncryptionListener listener,
			long lresumeFrom)
			throws EncryptionException, IOException {
		return encryptFile(lfileToCrypt, lfileCrypted, listener, lresumeFrom, 0);
	}

	/**
	 * <h2>Шифровние файла гаммированием с обратной связью</h2>
	 * Зашифрование производится в три этапа
<ol>
<li>В открытых данных подлежащих зашифрованию вычисляется имитовставка (MAC — message authentication code) в зависимости от ключа шифрования.</li>
<li>Для последних обработанных данных вычисляется синхропосылка (s) в зависимости от ключа шифрования.</li>
<li>Каждый подлежащий шифрованию блок обрабатывается с зависимостью от ключа шифрования и синхропосылки, полученной на предыдущем шаге</li>
</ol>


	 * @param lfileToCrypt полное имя подлежащего зашифрованию файла
	 * @param lfileCrypted полное имя зашифрованного файла
	 * @param listener слушатель процесса шифрования
	 * @throws EncryptionException ошибка шифрования
	 * @throws IOException ошибка ввода вывода
	 * @return true, если шифрование завершено полностью; false, если оно остановлено слушателем
	 */
	protected boolean encryptFileByTheGammaFeedbackWay(String lfileToCrypt, String lfileCrypted,
			EncryptionListener listener, long lresumeFrom, long lastMAC)
			throws EncryptionException, IOException {
		File lin = new File(lfileToCrypt);
		if (!lin.canRead())
			throw new IOException("Файл \""+lfileToCrypt+"\" не доступен для чтения");
		if (!lin.isFile())
			throw new IOException("\""+lfileToCrypt+"\" - не является файлом");
		//собираем синхропосылку
		byte[] lscBuf = new byte[cryptChunk];
		//собираем буфер имитовствки
		byte[] lchBuf = new byte[cryptChunk];
		//длину заголовка запишам
		final int headerLen = EFHeader.HEADER_LEN;
		
		FileInputStream linS = null;
		FileOutputStream loutS = null;
		boolean lr = false;
		try{
			//открываем файл под запись
			File loutF = new File(lfileCrypted);
			linS = new FileInputStream(lin);
			if (lresumeFrom == 0) {
				//если возобновляет с начала файла,
				//то выставим синхропосылку и пустим поток
				System.arraycopy(getSynchro(), 0, lscBuf, 0, cryptChunk);
				//предварительно создадим пустой файл
				if (loutF.exists()) loutF.delete();
				loutF.createNewFile();
				loutS = new FileOutputStream(loutF, false);
				//напишем заголовок в выходящий файл
				EFHeader.putHeader(loutS);
			}
			else {
				//установим последнее значение имитовставки
				BAdv.toBytes(lastMAC, lchBuf);
				//иначе, нужно вместе с курсорами потока рассинхронизироваться и по шифрованной части файла 
				//вычислить последнюю синхропосылку и проставить курсоры
				extractLastSynchro(loutF, headerLen + lresumeFrom, lscBuf);
				loutS = new FileOutputStream(loutF, true);
				FileIOMaster.adjustStreams(linS, loutS, lresumeFrom, lresumeFrom + headerLen);
			}
			lr = encryptStreamByTheGammaFeedbackWay(linS, loutS, new Long(lin.length()), listener,
					lscBuf, lchBuf, lresumeFrom);
			//проставляем MAC
			loutS.flush();
			loutS.close();
			loutS = null;
			EFHeader.putMAC(loutF, lchBuf);
		}
		finally{
			//закрываем файлы
			if (linS != null) linS.close();
			if (loutS != null) loutS.close();
			if (listener != null) listener.onFinished();
		}
		return lr;
	}
	
	/**
	 * Зашифрование потока данных
	 * @param linS
	 * @param loutS
	 * @param linLength длина данных для шифрования
	 * @param listener слушатель процесса шифрования
	 * @param lscBuf синхропосылка
	 * @param lchBuf массив для имитовставки
	 * @param lresumeFrom в случае возобновления данных здесь стоит число возобновления
	 * 					если с начала, то 0
	 * @return true - если зашифрование произошло полностью и успешно
	 * @throws IOException
	 */
	private final boolean encryptStreamByTheGammaFeedbackWay(
			InputStream linS, OutputStream loutS, Long linLength, 
			EncryptionListener listener,
			byte[] lscBuf, byte[] lchBuf, long lresumeFrom) throws IOException{
		//время начала, по нему потом выводится время шифрования данных
		Timestamp lstart = new Timestamp(System.currentTimeMillis());
		if (doLoggingProgress) 
			System.out.println("JWCipherLib "+lstart+": Encription started.");
		
		TaskQueue lqueue = null;
		TaskStopMonitor lmonitor = new TaskStopMonitor();
		long ldoneLen = 0;
		//собираем буфер для чтения
		byte[] lfileReadBuf = new byte[getFileReadStep()];
		byte[] lfileWriteBuf = new byte[getFileReadStep()];
		//собираем буфер блока
		byte[] linBuf = new byte[cryptChunk];
		//собираем буфер гаммы
		byte[] lgmBuf = new byte[cryptChunk];
		//зашифрованного блока
		byte[] loutBuf = new byte[cryptChunk];
		//при возобновлении учитываем уже обработанные байты
		if (lresumeFrom > 0) ldoneLen = lresumeFrom;
		
		int lsrcChunk = cryptChunk;
		try{
			//читаем первую порцию данных
			int lbr = linS.read(lfileReadBuf);
			while (lbr > -1){
				//разбиваем на сектора шифрования
				for (int lsp = 0; lsp < lbr; lsp = lsp+cryptChunk){
					if (lbr - lsp < cryptChunk) lsrcChunk = lbr - lsp;
					BAdv.arraycopy(
							lfileReadBuf, lsp, lsrcChunk, linBuf, 
							0, cryptChunk, (byte)0);
					if(lchBuf != null) makeMAConce(linBuf, lchBuf);
		 			cryptChunkBytheOrdinarySubstitutonWay(lscBuf, lgmBuf, true);
		 			//получаем шифрованный блок 
		 			BAdv.xor(lgmBuf, linBuf, loutBuf);
		 			//теперь берем его за синхропосылку
		 			System.arraycopy(loutBuf, 0, lscBuf, 0, cryptChunk);
		 			System.arraycopy(loutBuf, 0, lfileWriteBuf, lsp, cryptChunk);
				}
				loutS.write(lfileWriteBuf, 0, lbr);
				ldoneLen += lbr;
				//push real status once in a while
				if((ldoneLen-lresumeFrom) % getFeedBackStep() == 0){
					if (doLoggingProgress) {
						if (linLength != null && linS instanceof FileInputStream && loutS instanceof FileOutputStream)
							System.out.println("JWCipherLib Encription "+ldoneLen+" из "+linLength+
									" ("+String.format("%1$4.2f",100*(double)ldoneLen/linLength.doubleValue())+"%)"+
									" SC: "+BAdv.toHexString(lscBuf, true)+" AC: "+BAdv.toHexString(lchBuf, true)+
									" In at: "+((FileInputStream) linS).getChannel().position()+
									", Out at: "+((FileOutputStream) loutS).getChannel().position());
						else
							System.out.println("Encripted "+ldoneLen+" bytes");
					}
					if (listener != null) {
						if (lqueue == null){
							lqueue = new TaskQueue();
							lqueue.start(); //запускаем поток обработки событий
						}
						lqueue.addTask(
							new IONotificationTask(listener, getFeedBackStep(), ldoneLen, BAdv.toLong(lchBuf), linLength, lmonitor)
						);
						//если обработка сказала стоп - останавливаем зашифрование
						if (lmonitor.isStopped())
							return false;
					}
				}
				//читаем новые данные
				lbr = linS.read(lfileReadBuf);
			}
		}
		finally{
			if (lqueue != null) lqueue.interrupt();
		}
		//время окончания, по нему выводится время шифрования данных
		Timestamp lend = new Timestamp(System.currentTimeMillis());
		if (doLoggingProgress)
			System.out.println("JWCipherLib "+lend+": Encription done in "+
					TimeInterval.subtract(lend, lstart));
		return true;
	}

	/**
	 * <h2>Дешифровние файла, зашифрованного гаммированием с обратной связью</h2>
	 * @param lfileToDecrypt полное имя расшифровываемого файла
	 * @param lfileDecrypted полное имя полученного расшифрованного файла
	 * @param listener слушатель процесса расшифровки данных
	 * @throws EncryptionException ошибка расшифровки данных
	 * @throws IOException ошибка ввода-вывода информации
	 * @return признак успеха выполнения операции расшифровки данных
	 * @throws MessageAuthenticationException 
	 */
	protected final boolean decryptFileByTheGammaFeedbackWay(String lfileToDecrypt, 
			String lfileDecrypted, EncryptionListener listener, 
			long lresumeFrom, long lastMAC)
			throws EncryptionException, IOException, MessageAuthenticationException {
		File lin = new File(lfileToDecrypt);
		if (!lin.canRead()) throw new IOException("Файл \""+lfileToDecrypt+"\" не доступен для чтения");
		if (!lin.isFile()) throw new IOException("\""+lfileToDecrypt+"\" - не является файлом");
		//собираем синхропосылку
		byte[] lscBuf = new byte[cryptChunk];
		//собираем буфер MAC
		byte[] lchBuf = new byte[cryptChunk];
		
		FileInputStream linS = null;
		FileOutputStream loutS = null;
		boolean lr = false;
		try{
			//проверяем заголовок
			EFHeader lheader = EFHeader.checkHeader(lin);
			if (lresumeFrom <= lheader.getHeaderLength()) {
				//берем только константу установленную вне
				System.arraycopy(getSynchro(), 0, lscBuf, 0, cryptChunk);
				lresumeFrom = lheader.getHeaderLength(); //устанавливаем длину после заголовка
			}
			else{//в противном случае, получаем текущую синхропосылку из последних 8 байт
				extractLastSynchro(lin, lresumeFrom, lscBuf);
			}
			//открываем файл под запись
			linS = new FileInputStream(lin);
			File loutF = new File(lfileDecrypted);
			if (lresumeFrom == lheader.getHeaderLength()){
				//если расшифровка файла с начала
				//пропустим заголовок
				linS.getChannel().position(lresumeFrom);
				//инициализируем файл под запись
				if (loutF.exists()) loutF.delete();
				loutF.createNewFile();
				loutS = new FileOutputStream(loutF, false);
			}
			else {
				//установим последнее значение имитовставки
				BAdv.toBytes(lastMAC, lchBuf);
				//иначе, нужно вместе с курсорами потока рассинхронизироваться
				loutS = new FileOutputStream(loutF, true);
				FileIOMaster.adjustStreams(linS, loutS, lresumeFrom, lresumeFrom - lheader.getHeaderLength());
			}
			
			lr = decryptStreamByTheGammaFeedbackWay(linS, loutS, new Long(lin.length()), listener, 
					lscBuf, lchBuf, lresumeFrom);
			//закрываем выходной файл
			loutS.flush();
			loutS.close();
			loutS = null;
			if (lr) {
				//сверяем с имитовставкой; без заголовка MAC равен 0 и сверка не проходит
				int lmac = BAdv.toInt(lchBuf, 0);
				if (lmac != lheader.getMac())
					throw new MessageAuthenticationException("Message authentication code does not clear!");
			}
		}
		finally{
			if (linS != null) linS.close();
			if (loutS != null) loutS.close();
			if (listener != null) listener.onFinished();
		}
		return lr;
	}	

	/**
	 * Дешифровние потока данных, зашифрованного гаммированием с обратной связью
	 * @param linS входящий зашифрованный поток данных
	 * @param loutS расшифрованный поток данных
	 * @param linLength длина зашифрованных данных - используется для вывода прогресса 
	 * @param listener слушатель процесса расшифровки данных
	 * @param lscBuf синхропосылка
	 * @param lchBuf имитовставка
	 * @param lresumeFrom в случае возобновления данных здесь стоит число возобновления
	 * 					если с начала, то 0
	 * @throws IOException ошибка ввода-вывода информации
	 */
	private final boolean decryptStreamByTheGammaFeedbackWay(
			InputStream linS, OutputStream loutS, Long linLength, 
			EncryptionListener listener,
			byte[] lscBuf, byte[] lchBuf, long lresumeFrom) throws IOException{
		//время начала, по нему потом выводится время шифрования данных
		Timestamp lstart = new Timestamp(System.currentTimeMillis());
		if (doLoggingProgress)
			System.out.println("JWCipherLib "+lstart+": Decription started.");
		
		TaskQueue lqueue = null;
		TaskStopMonitor lmonitor = new TaskStopMonitor();
		long ldoneLen = 0;
		//собираем буфер для чтения
		byte[] lfileReadBuf = new byte[getFileReadStep()];
		byte[] lfileWiteBuf = new byte[getFileReadStep()];
		//собираем буфер блока
		byte[] linBuf = new byte[cryptChunk];
		//собираем буфер гаммы
		byte[] lgmBuf = new byte[cryptChunk];
		//открытых данных
		byte[] loutBuf = new byte[cryptChunk];
		//открытых данных с возможной имитовставкой
		byte[] loutBufch = new byte[cryptChunk];
		//при возобновлении учитываем уже обработанные байты
		if (lresumeFrom > 0) ldoneLen = lresumeFrom;

		int lsrcChunk = cryptChunk;
		try{
			int lbr = linS.read(lfileReadBuf);
			while (lbr > -1){
				//разбиваем на сектора шифрования
				for (int lsp = 0; lsp < lbr; lsp = lsp+cryptChunk){
					if (lbr - lsp < cryptChunk) lsrcChunk = lbr - lsp;
					//получаем шифрованный блок 
					System.arraycopy(lfileReadBuf, lsp, linBuf, 0, cryptChunk);
		 			cryptChunkBytheOrdinarySubstitutonWay(lscBuf, lgmBuf, true);
		 			BAdv.xor(lgmBuf, linBuf, loutBuf);
		 			//теперь берем его за синхропосылку
		 			System.arraycopy(linBuf, 0, lscBuf, 0, cryptChunk);
		 			System.arraycopy(loutBuf, 0, lfileWiteBuf, lsp, cryptChunk);
		 			if(lchBuf != null){
		 				BAdv.arraycopy(loutBuf, 0, lsrcChunk, loutBufch, 0, cryptChunk, (byte)0);
		 				makeMAConce(loutBufch, lchBuf);
		 			}
				}
				//пишем в выходящий файл
				loutS.write(lfileWiteBuf, 0, lbr);
				ldoneLen += lbr;
				//push real status once in a while
				if((ldoneLen-lresumeFrom) % getFeedBackStep() == 0){
					if (doLoggingProgress) {
						if (linLength != null && linS instanceof FileInputStream && loutS instanceof FileOutputStream)
							System.out.println("JWCipherLib Decription "+ldoneLen+" из "+linLength+
									" ("+String.format("%1$4.2f",100*(double)ldoneLen/linLength.doubleValue())+"%)"+
									" SC: "+BAdv.toHexString(lscBuf, true)+" AC: "+BAdv.toHexString(lchBuf, true)+
									" In at: "+((FileInputStream) linS).getChannel().position()+
									", Out at: "+((FileOutputStream) loutS).getChannel().position());
						else
							System.out.println("Decription "+ldoneLen+" bytes");
					}
					if (listener != null) {
						if (lqueue == null){
							lqueue = new TaskQueue();
							lqueue.start(); //запускаем поток обработки событий
						}
						lqueue.addTask(
							new IONotificationTask(listener, getFeedBackStep(), ldoneLen, BAdv.toLong(lchBuf), linLength, lmonitor)
						);
						//если обработка сказала стоп - останавливаем расшифровку 
						if (lmonitor.isStopped())
							return false;
					}
				}
				//читаем новые данные
				lbr = linS.read(lfileReadBuf);
			}
		}
		finally{
			if (lqueue != null) lqueue.interrupt();
		}
		//время окончания, по нему выводится время шифрования данных
		Timestamp lend = new Timestamp(System.currentTimeMillis());
		if (doLoggingProgress)
			System.out.println("JWCipherLib "+lend+": Decription done in "+
					TimeInterval.subtract(lend, lstart));
		return true;
	}
	
	/**
	 * Шифровние файла методом обычной замены
	 * @param lfileToCrypt полное имя подлежащего зашифрованию файла
	 * @param lfileCrypted полное имя зашифрованного файла
	 * @throws EncryptionException ошибка шифрования
	 * @throws IOException ошибка ввода вывода
	 */
	protected void encryptFileByTheOrdinarySubstitutonWay(String lfileToCrypt, String lfileCrypted)
	throws EncryptionException, IOException {
		File lin = new File(lfileToCrypt);
		if (!lin.canRead())
			throw new IOException("Файл \""+lfileToCrypt+"\" не доступен для чтения");
		if (!lin.isFile())
			throw new IOException("\""+lfileToCrypt+"\" - не является файлом");
		//время начала, по нему потом выводится время шифрования данных
		Timestamp lstart = new Timestamp(System.currentTimeMillis());
		if (doLoggingProgress)
			System.out.println("JWCipherLib "+lstart+": Encription started.");
		
		FileInputStream linS = null;
		FileOutputStream loutS = null;
		try{
			//собираем буфер блока
			byte[] linBuf = new byte[cryptChunk];
			byte[] loutBuf = new byte[cryptChunk];
			linS = new FileInputStream(lin);
			loutS = new FileOutputStream(lfileCrypted, false);
			long len = lin.length();
			long ldoneLen = 0;
			int lbr = 0;
			//запишем длину
			BAdv.toBytes(len, loutBuf);
			loutS.write(loutBuf, 0, cryptChunk);
			lbr = linS.read(linBuf);
			while (lbr > -1){
				cryptChunkBytheOrdinarySubstitutonWay(linBuf, loutBuf, true);
				loutS.write(loutBuf, 0, cryptChunk);
				ldoneLen += lbr;
				if (ldoneLen % getFeedBackStep() == 0){
					if (doLoggingProgress)
						System.out.println("JWCipherLib Encription "+ldoneLen+" из "+len+
								" ("+String.format("%1$4.2f",100*(double)ldoneLen/len)+"%)");
				}
				//читаем новые данные
				lbr = linS.read(linBuf);
			}
		}
		finally{
			//закрываем файлы
			if (linS != null) linS.close();
			if (loutS != null) loutS.close();
		}
		//время окончания, по нему выводится время шифрования данных
		Timestamp lend = new Timestamp(System.currentTimeMillis());
		if (doLoggingProgress)
			System.out.println("JWCipherLib "+lend+": Encription done in "+
					TimeInterval.subtract(lend, lstart));
	}

	/**
	 * Зашифровние (расшифрование) буфера методом обычной замены
	 * @param lchunkIn исходные данные
	 * @param linOffset смещение исходных данных
	 * @param linLen длина исходных данных, кратная 8
	 * @param lchunkOut массив для результата
	 * @param ltoEncrypt если true, то зашифровываем, иначе расшифровываем
	 * @throws EncryptionException ошибка шифрования
	 * @throws IOException ошибка ввода вывода
	 */
	protected void encryptChunkByTheOrdinarySubstitutonWay(
			byte[] lchunkIn, int linOffset, int linLen, 
			byte[] lchunkOut, boolean ltoEncrypt)
	throws EncryptionException, IOException {
		//длины должны быть кратны блоку шифрования
		if (!(linLen%cryptChunk == 0))
			throw new EncryptionException("Массив открытых данных должен иметь длину кратную "+cryptChunk);		
		if (!(lchunkOut.length%cryptChunk == 0))
			throw new EncryptionException("Массив шифрованных данных должен иметь длину кратную "+cryptChunk);		
		//время начала, по нему потом выводится время шифрования данных
		Timestamp lstart = new Timestamp(System.currentTimeMillis());
		if (doLoggingProgress)
			System.out.println("JWCipherLib "+lstart+": Chunk operation started.");
		
		ByteArrayInputStream linS = null;
		ByteBufferOutputStream loutS = null;
		long ldoneLen = 0;
		long len = lchunkIn.length;
		try{
			//собираем буфер блока
			byte[] linBuf = new byte[cryptChunk];
			byte[] loutBuf = new byte[cryptChunk];
			linS = new ByteArrayInputStream(lchunkIn, linOffset, linLen);
			loutS = new ByteBufferOutputStream(lchunkOut);
			int lbr = linS.read(linBuf);
			while (lbr > -1){
				cryptChunkBytheOrdinarySubstitutonWay(linBuf, loutBuf, ltoEncrypt);
				loutS.write(loutBuf, 0, cryptChunk);
				ldoneLen += lbr;
				if (ldoneLen % getFeedBackStep() == 0){
					if (doLoggingProgress)
						System.out.println("JWCipherLib Chunk operation "+ldoneLen+" из "+len+
								" ("+String.format("%1$4.2f",100*(double)ldoneLen/len)+"%)");
				}
				//читаем новые данные
				lbr = linS.read(linBuf);
			}
		}
		finally{
			//закрываем потоки
			if (linS != null) linS.close();
			if (loutS != null) loutS.close();
		}
		//время окончания, по нему выводится время шифрования данных
		Timestamp lend = new Timestamp(System.currentTimeMillis());
		if (doLoggingProgress)
			System.out.println("JWCipherLib "+lend+": Chunk operation done in "+
					TimeInterval.subtract(lend, lstart));
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean decryptFile(String lfileToDecrypt, String lfileDecrypted, 
			EncryptionListener listener, long lresumeFrom, long lastMAC)
			throws EncryptionException, IOException,
			MessageAuthenticationException {
		if (doLoggingProgress)
			System.out.println("JWCipherLib JTCipherEncriptionWay: "+getEncryptionWay());
		if (getEncryptionWay().equals(EncryptionWay.ORDINARY_SUBSTITUTION)){
			//обычная замена
			decryptFileByTheOrdinarySubstitutionWay(lfileToDecrypt, lfileDecrypted);
			return true;
		}
		//по умолчанию есть GAMMA_FEEDBACK режим
		else if (getEncryptionWay().equals(EncryptionWay.GAMMA_FEEDBACK)){
			//гаммирование с обратной связью
			return decryptFileByTheGammaFeedbackWay(
				lfileToDecrypt, lfileDecrypted, listener, lresumeFrom, lastMAC);
		}
		else throw new InvalidEncriptionWay("Используется неизвестный режим: "+getEncryptionWay());
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean decryptFile(String lfileToDecrypt, String lfileDecrypted, 
			EncryptionListener listener, long lresumeFrom) throws EncryptionException, IOException, MessageAuthenticationException{
		return decryptFile(lfileToDecrypt, lfileDecrypted, listener, lresumeFrom, 0);
	}
	
	/**
	 * Дешифровние файла, зашифрованного методом обычной замены
	 * @param lfileToDecrypt полное имя расшифровываемого файла
	 * @param lfileDecrypted полное имя расшифрованного файла
	 * @throws EncryptionException ошибка шифрования
	 * @throws IOException ошибка ввода вывода
	 */
	protected void decryptFileByTheOrdinarySubstitutionWay(String lfileToDecrypt, String lfileDecrypted)
	throws EncryptionException, IOException {
		File lin = new File(lfileToDecrypt);
		if (!lin.canRead())
			throw new IOException("Файл \""+lfileToDecrypt+"\" не доступен для чтения");
		if (!lin.isFile())
			throw new IOException("\""+lfileToDecrypt+"\" - не является файлом");
		//время начала, по нему потом выводится время шифрования данных
		Timestamp lstart = new Timestamp(System.currentTimeMillis());
		if (doLoggingProgress)
			System.out.println("JWCipherLib "+lstart+": Decription started.");
		
		FileInputStream linS = null;
		FileOutputStream loutS = null;
		try{
			//собираем буфер блока
			byte[] linBuf = new byte[cryptChunk];
			byte[] loutBuf = new byte[cryptChunk];
			linS = new FileInputStream(lin);
			loutS = new FileOutputStream(lfileDecrypted, false);
			//читаем длину исходных данных
			int lbr = 0;
			linS.read(linBuf);
			long len = BAdv.toLong(linBuf);
			long lrLen = 0;
			lbr = linS.read(linBuf);
			while (lbr > -1){
				lrLen += lbr;
				cryptChunkBytheOrdinarySubstitutonWay(linBuf, loutBuf, false);
				if (len >= lrLen)
					loutS.write(loutBuf, 0, cryptChunk);
				else
					loutS.write(loutBuf, 0, (int)len%cryptChunk);
				if (lrLen % getFeedBackStep() == 0){
					if (doLoggingProgress)
						System.out.println("JWCipherLib Decription "+lrLen+" из "+len+
								" ("+String.format("%1$4.2f",100*(double)lrLen/len)+"%)");
				}
				//читаем новые данные
				lbr = linS.read(linBuf);
			}
		}
		finally{
			//закрываем файлы
			if (linS != null) linS.close();
			if (loutS != null) loutS.close();
		}
		//время окончания, по нему выводится время шифрования данных
		Timestamp lend = new Timestamp(System.currentTimeMillis());
		if (doLoggingProgress)
			System.out.println("JWCipherLib "+lend+": Decription done in "+
					TimeInterval.subtract(lend, lstart));
	}

	/**
	 * Генерация заранее рассчитанных подключей для разных коэффициентов
	 * @param lkey cекретный ключ 
	 * @param ltoEncode флаг шифровать или расшифровывать ключ 
	 * @return подключи
	 */
	public byte[] generateCombinedKey(byte[] lkey, boolean ltoEncode){
		byte[] ltK = new byte[4];
		byte[] lcK = new byte[128];
		for (int i = 1; i < 33; i++){
			getSubKey(lkey, ltK, i, ltoEncode);
			System.arraycopy  (ltK, 0, lcK, (i-1)*4, 4);
		}
		return lcK;
	}

	private byte[] key = null;
	private byte[] synchro = null;
	//ключ рандомизации ключевой фразы (заполнить собственным значением)
	private final byte[] keyPhraseRandomizer = new byte[KEY_LENGTH];
	
	/**
	 * Шифрование (расшифрование) блока из 8 байт методом простой замены за 32 раунда.
	 * @param linBuf исходный блок
	 * @param loutBuf результирующий блок
	 * @param toEncrypt true - зашифрование, false - расшифрование
	 */
	protected final void cryptChunkBytheOrdinarySubstitutonWay(byte[] linBuf, byte[] loutBuf, boolean toEncrypt) {
		//tmpBuf = linBuf
		System.arraycopy(linBuf, 0, tmpBuf, 0, cryptChunk);
		int i = 1;
		while (i<33){
			if ( doLoggingChunks ) System.out.println("i = "+i);
			getSubKey(key, subKey, i, toEncrypt);
			//crypt 4x4bit to OutBuf
			cryptChunkOnece(tmpBuf, loutBuf, subKey);
			//tmpBuf = loutBuf
			System.arraycopy(loutBuf, 0, tmpBuf, 0, cryptChunk);
			i++;
		}
		//между частями а и b перемещаем местами
		for (i = 0; i < cryptChunk/2; i++){
			tmpBuf[0] = loutBuf[i];
			loutBuf[i] = loutBuf[i+cryptChunk/2];
			loutBuf[i+cryptChunk/2] = tmpBuf[0];
		}
	}

	public int makeMACforFile(String lfileToCrypt, EncryptionListener listener, long lresumeFrom, long lastMAC)throws EncryptionException,
	IOException {
		File lin = new File(lfileToCrypt);
		if (!lin.canRead())
			throw new IOException("Файл \""+lfileToCrypt+"\" не доступен для чтения");
		if (!lin.isFile())
			throw new IOException("\""+lfileToCrypt+"\" - не является файлом");
		//собираем буфер имитовствки
		byte[] lchBuf = new byte[cryptChunk];
		FileInputStream linS = null;
		try{
			//открываем файл под чтение
			linS = new FileInputStream(lin);
			if (lresumeFrom != 0){
				//установим последнее значение имитовставки
				BAdv.toBytes(lastMAC, lchBuf);
				linS.getChannel().position(lresumeFrom);
			}
			if (!makeMACforStream(linS, new Long(lin.length()), listener, lchBuf, lresumeFrom))
				return 0;
			else
				return BAdv.toInt(lchBuf, 0);
		}
		finally{
			if (linS != null) linS.close();
			if (listener != null) listener.onFinished();
		}
	}

	private final boolean makeMACforStream(InputStream linS, Long linLength,
			EncryptionListener listener, byte[] lchBuf, long lresumeFrom) throws IOException {
		//время начала, по нему потом выводится время шифрования данных
		Timestamp lstart = new Timestamp(System.currentTimeMillis());
		if (doLoggingProgress) 
			System.out.println("JWCipherLib "+lstart+": MAC started.");

		TaskQueue lqueue = null;
		TaskStopMonitor lmonitor = new TaskStopMonitor();
		long ldoneLen = 0;
		//собираем буфер для чтения
		byte[] lfileReadBuf = new byte[getFileReadStep()];
		//собираем буфер блока
		byte[] linBuf = new byte[cryptChunk];
		//при возобновлении учитываем уже обработанные байты
		if (lresumeFrom > 0) ldoneLen = lresumeFrom;

		int lsrcChunk = cryptChunk;
		try{
			//читаем первую порцию данных
			int lbr = linS.read(lfileReadBuf);
			while (lbr > -1){
				//разбиваем на сектора шифрования
				for (int lsp = 0; lsp < lbr; lsp = lsp+cryptChunk){
					if (lbr - lsp < cryptChunk) lsrcChunk = lbr - lsp;
					BAdv.arraycopy(
							lfileReadBuf, lsp, lsrcChunk, linBuf, 
							0, cryptChunk, (byte)0);
					makeMAConce(linBuf, lchBuf);
				}
				ldoneLen += lbr;
				//push real status once in a while
				if(ldoneLen % getFeedBackStep() == 0){
					if (doLoggingProgress) {
						if (linLength != null && linS instanceof FileInputStream)
							System.out.println("JWCipherLib MACing "+ldoneLen+" из "+linLength+
									" ("+String.format("%1$4.2f",100*(double)ldoneLen/linLength.doubleValue())+"%)"+
									"  In at: "+((FileInputStream) linS).getChannel().position());
						else
							System.out.println("Encripted "+ldoneLen+" bytes");
					}
					if (listener != null) {
						if (lqueue == null){
							lqueue = new TaskQueue();
							lqueue.start(); //запускаем поток обработки событий
						}
						lqueue.addTask(
								new IONotificationTask(listener, getFeedBackStep(), ldoneLen, BAdv.toLong(lchBuf), linLength, lmonitor)
						);
						//если обработка сказала стоп - останавливаем зашифрование
						if (lmonitor.isStopped())
							return false;
					}
				}
				//читаем новые данные
				lbr = linS.read(lfileReadBuf);
			}
		}
		finally{
			if (lqueue != null) lqueue.interrupt();
		}
		//время окончания, по нему выводится время шифрования данных
		Timestamp lend = new Timestamp(System.currentTimeMillis());
		if (doLoggingProgress)
			System.out.println("JWCipherLib "+lend+": MAC done in "+
					TimeInterval.subtract(lend, lstart));
		return true;
	}

	/**
	 * расчет имитовставки от блока символов
	 * @param linBuf
	 * @param lsumBuf
	 */
	protected final void makeMAConce(byte[] linBuf, byte[] lsumBuf) {
		BAdv.xor(linBuf, lsumBuf, tmpBuf);
		//16 раундов простой замены
		int i = 1;
		while (i<17){
			if ( doLoggingChunks ) System.out.println("сhS i = "+i);
			getSubKey(key, subKey, i, true);
			//crypt 4x4bit to OutBuf
			cryptChunkOnece(tmpBuf, lsumBuf, subKey);
			//tmpBuf = loutBuf
			System.arraycopy(lsumBuf, 0, tmpBuf, 0, cryptChunk);
			i++;
		}
	}

	private final void getSubKey(byte[] lkey, byte[] lsubKey, int i, boolean toEncrypt){
		int lfj;
		if (toEncrypt){
			if (i < 25)
				lfj = KEY_LENGTH - ((i-1)%8)*4 - 4;
			else
				lfj = ((i-1)%8)*4;
		}
		else{
			//порядок подключей при расшифровании
			if (i < 9)
				lfj = KEY_LENGTH - ((i-1)%8)*4 - 4;
			else
				lfj = ((i-1)%8)*4;
		}
		for (int j = 0; j < 4; j++)
			lsubKey[j] = lkey[lfj+j];
	}

	private final void cryptChunkOnece(byte[] linBuf, byte[] loutBuf, byte[] lkey){
		int tmpA = 0;
		int tmpB = 0;
		int tmpK = 0;
		for(int i = 0; i < 4; i++){
			tmpA = tmpA | ((linBuf[i+4]&0xFF) << (3-i)*8) ;
			tmpB = tmpB | ((linBuf[i]&0xFF) << (3-i)*8);
			tmpK = tmpK | ((lkey[i]&0xFF) << (3-i)*8);
		}		
		if ( doLoggingChunks ) System.out.println("A= "+
				JAdv.extendLeft(Integer.toBinaryString(tmpA), 32, '0')+" "+
				"B= "+
				JAdv.extendLeft(Integer.toBinaryString(tmpB), 32, '0')+" "+
				"K= "+
				JAdv.extendLeft(Integer.toBinaryString(tmpK), 32, '0')
				);
		int tmpA1 = tmpB^feistel(tmpA, tmpK);
		for(int i = 0; i < 4; i++){
			//так у нас везде 4байта = 1 int
			loutBuf[i] = linBuf[i+4];
			loutBuf[i+4] = (byte)((tmpA1 >>> ((3-i)*8)) & 0xFF);
		}
		if ( doLoggingChunks ) System.out.println(" in= "+BAdv.toBinaryString(linBuf, true)+"\r\n"+
				"out= "+BAdv.toBinaryString(loutBuf, true) + "\r\n" +
				"key= "+BAdv.toBinaryString(lkey, true)
		);
	}

	/*
	 * диагностика Сети Фейстеля
	 */
	private boolean doLoggingFeistel = false;

	public boolean isDoLoggingFeistel() {
		return doLoggingFeistel;
	}

	public void setDoLoggingFeistel(boolean doLoggingFeistel) {
		this.doLoggingFeistel = doLoggingFeistel;
	}

	private boolean doLoggingChunks = false;

	public boolean isDoLoggingChunks() {
		return doLoggingChunks;
	}

	public void setDoLoggingChunks(boolean doLoggingChunks) {
		this.doLoggingChunks = doLoggingChunks;
	}

	public static void main(String[] args) {
    	GostEncrypterImpl ltb = new GostEncrypterImpl();
    	ltb.setDoLoggingFeistel(true);
    	ltb.feistel(0xa24239c5,0x11488214);
    	System.out.println(String.format("%1$4.2f",100.0));
    	System.out.println(String.format("%1$4.2f",9.1679));
    	System.out.println(String.format("%1$4.2f",99.9679));
	}

	/**
	 * Функция раунда сети Фейстеля.
	 * Ai и Ki складываем по модулю 2^32.
	 * Полученную 32-разрядную сумму разбиваем на 8 блоков по 4 разряда,
	 * каждый блок преобразуем с помощью своей таблицы замен (S-блока),
	 * затем выполняем циклический сдвиг результата влево на 11 бит.
	 * @param lai
	 * @param lk
	 * @return результат преобразования
	 */
	private final int feistel(int lai, int lk){

		int la = lai;
		
		if ( doLoggingFeistel ) System.out.println("   Ai= "+StrAdv.extendLeft(Integer.toBinaryString(la), 32, '0')+"\r\n   Ki= "+StrAdv.extendLeft(Integer.toBinaryString(lk), 32, '0'));
		la = la+lk;
		if ( doLoggingFeistel ) System.out.println("Ai+Ki= "+Integer.toBinaryString(la));

		//но по 4 бита на каждый шаг
		int l4bit = 0xF0000000;
		int l4bit1 = 0xF0000000;
		for(int j = 0; j < 8; j++){
			int l4bb = la&l4bit;
			//вырезаем следующие 4 бита и преобразуем их по таблице Si
			if ( doLoggingFeistel ) System.out.println("j= "+j+" 4bbj ="+StrAdv.extendLeft(Integer.toBinaryString(l4bb), 32, '0'));
			l4bb = substitutions[j][l4bb>>>(28-j*4)];
			if ( doLoggingFeistel ) System.out.println("j= "+j+" 4bbj->S="+Integer.toBinaryString(l4bb));
			//очищаем для замены место
			la = la&(~(l4bit1>>>(j*4)));
			if ( doLoggingFeistel ) System.out.println("j= "+j+" Aj->0="+StrAdv.extendLeft(Integer.toBinaryString(la), 32, '0'));
			//и ставим на место
			la = la|(l4bb<<(28-j*4));
			if ( doLoggingFeistel ) System.out.println("j= "+j+" Aj->S="+StrAdv.extendLeft(Integer.toBinaryString(la), 32, '0'));
			l4bit = l4bit>>>4;
		}
		//сдвиг на 11 бит
		int l11bb = (_11bit&la)>>>21;
		la = la<<11;
		la = la|l11bb;
		if ( doLoggingFeistel ) System.out.println("A<<11="+StrAdv.extendLeft(Integer.toBinaryString(la), 32, '0'));
		return la;
	}

	public byte[] generateKey(String lkeyPhrase, Charset lcs)
	throws EncryptionException{
		if (lkeyPhrase == null || lkeyPhrase.length() < getMinKeyPhraseLength())
			throw new InvalidKeyException("Длина ключевой фразы должна быть не менее "
					+getMinKeyPhraseLength()+" символов");
		byte[] lunfit = lkeyPhrase.getBytes(lcs);
		return fitKey(lunfit);
	}

	public void initializeKey(String lkeyPhrase, Charset lcs)
	throws EncryptionException{
		byte[] lkb = generateKey(lkeyPhrase, lcs);
		if (getEncryptionWay().equals(EncryptionWay.ORDINARY_SUBSTITUTION))
			setKey(lkb);
		else{
			byte[] lkey = new byte[KEY_LENGTH];
			byte[] lsynchro = new byte[cryptChunk];
			System.arraycopy(lkb, 0, lkey, 0, KEY_LENGTH);
			System.arraycopy(lkb, KEY_LENGTH, lsynchro, 0, cryptChunk);
			setKey(lkey);
			setSynchro(lsynchro);
		}
	}

	/**
	 * Метод устраняет ущерб из-за короткого ключа,
<ol>
<li>Повторяем короткий ключ до нужной длины, поочередно в прямом и обратном порядке символов.</li>
<li>Зашифруем полученный массив гаммированием с обратной связью на фиксированном ключе рандомизации. В качестве синхропосылки берутся последние 8 байт полученного массива.</li>
</ol>
	 * @param lunfit
	 * @return ключ нужной длины
	 * @throws EncryptionException 
	 */
	private byte[] fitKey(byte[] lunfit) throws EncryptionException {
		int larrLen ;
		if (getEncryptionWay().equals(EncryptionWay.ORDINARY_SUBSTITUTION))
			larrLen = KEY_LENGTH;
		else if (getEncryptionWay().equals(EncryptionWay.GAMMA_FEEDBACK))
			larrLen = KEY_LENGTH+cryptChunk;
		else throw new InvalidEncriptionWay("Используется неизвестный режим: "+getEncryptionWay());
		byte[] lfit = new byte[larrLen];
		boolean ldoBackwards = true;
		for(int i = 0; i < larrLen; i++){
			//для первых и последующих
			if (i%lunfit.length == 0){
				if (!ldoBackwards)
					ldoBackwards = true;
				else
					ldoBackwards = false;
			}
			if (!ldoBackwards){
				lfit[i] = lunfit[i%lunfit.length];
			}else{
				lfit[i] = lunfit[lunfit.length-1-i%lunfit.length];
			}
		}
		//сохраним уже установленные "до" синхропосылку и ключ
		byte[] luKey = getKey();
		byte[] luSych = getSynchro();
		EncryptionWay luWay = getEncryptionWay();
		try{
			setEncryptionWay(EncryptionWay.GAMMA_FEEDBACK);
			//фиксированный ключ рандомизации
			setKey(keyPhraseRandomizer);
			byte[] lsynchro = new byte[cryptChunk];
			System.arraycopy(lfit, lfit.length-cryptChunk, lsynchro, 0, cryptChunk);
			setSynchro(lsynchro);
			//шифруем
			byte[] ltemp = lfit;
			lfit = new byte[ltemp.length];
			encryptChunk(ltemp, lfit);
		}
		finally{
			//сбрасываем назад восстановленную величину
			setKey(luKey);
			setSynchro(luSych);
			//и сам режим гаммирования
			setEncryptionWay(luWay);
		}
		return lfit;
	}

	public EncryptionWay getEncryptionWay() {
		return encriptionWay;
	}

	public void setEncryptionWay(EncryptionWay encriptionWay) {
		this.encriptionWay = encriptionWay;
	}

	protected byte[] getKey() {
		return key;
	}

	@Override
	public void setKey(byte[] key) {
		this.key = key;
	}

	protected byte[] getSynchro() {
		return synchro;
	}

	public void setSynchro(byte[] synchro) {
		this.synchro = synchro;
	}

	@Override
	public byte[] encryptChunk(byte[] linBuf) throws EncryptionException {
		return encryptChunk(linBuf, 0, linBuf.length);
	}

	@Override
	public byte[] decryptChunk(byte[] linBuf)
			throws EncryptionException, MessageAuthenticationException {
		return decryptChunk(linBuf, 0, linBuf.length);
	}

	/**
	 * Шаг добавления к диалоге обратной связи шифрования
	 */
	private int feedBackStep = fileReadStep*4;

	public int getFeedBackStep() {
		return feedBackStep;
	}

	public void setFeedBackStep(int feedBackStep) {
		this.feedBackStep = Math.max(getFileReadStep(), getFileReadStep() * (feedBackStep/getFileReadStep()));
	}

	public int getMinKeyPhraseLength() {
		return minKeyPhraseLength;
	}

	public void setMinKeyPhraseLength(int minKeyPhraseLength) {
		this.minKeyPhraseLength = minKeyPhraseLength;
	}

	public boolean isDoLoggingProgress() {
		return doLoggingProgress;
	}

	public void setDoLoggingProgress(boolean doLoggingProgress) {
		this.doLoggingProgress = doLoggingProgress;
	}

	public synchronized byte[][] getSubstitutions() {
		return substitutions;
	}

	public synchronized void setSubstitutions(byte[][] substitutions) {
		this.substitutions = substitutions;
	}
	
	
	
	/**
	 * Шифровние блока гаммированием с обратной связью
	 * @param linBuf
	 * @return зашифрованные данные с заголовком
	 * @throws EncryptionException 
	 */
	protected byte[] encryptChunkByTheGammaFeedbackWay(
			byte[] linBuf, int linOffset, int linLen) throws EncryptionException{
		byte[] loutBuf;
		//массив потоков
		ByteArrayInputStream linS = null;
		ByteBufferOutputStream loutS = null;
		try{
			//собираем синхропосылку
			byte[] lscBuf = new byte[cryptChunk];
			//собираем буфер имитовствки
			byte[] lchBuf = new byte[cryptChunk];
			//длину заголовка запишам
			final int headerLen = EFHeader.HEADER_LEN;

			loutBuf = new byte[linLen+headerLen];
			//берем только константу установленную вне
			System.arraycopy(getSynchro(), 0, lscBuf, 0, cryptChunk);
			
			linS = new ByteArrayInputStream(linBuf, linOffset, linLen);
			loutS = new ByteBufferOutputStream(loutBuf);
			//напишем заголовок в выходящий файл
			EFHeader.putHeader(loutS);
			encryptStreamByTheGammaFeedbackWay(linS, loutS, new Long(linLen), null, lscBuf, lchBuf, 0);
			
			loutS.close();
			loutS = null;
			EFHeader.putMAC(loutBuf, 0, lchBuf);
		}
		catch(IOException e) {throw new EncryptionException("Ошибка при чтении/записи данных", e);}
		finally{
			//закрываем потоки
			if (linS != null)
				try {linS.close();} catch (IOException e){e.printStackTrace();}
			if (loutS != null) //не закрыто в связи с ошибкой
				try {loutS.close();} catch (IOException e){e.printStackTrace();}
		}
		return loutBuf;
	}
	
	/**
	 * Шифровние блока гаммированием с обратной связью - без проверки и заголовка 
	 * @param linBuf
	 * @param linOffset
	 * @param linLen
	 * @param loutBuf
	 * @throws EncryptionException
	 */
	protected void encryptChunkByTheGammaFeedbackWay(
			byte[] linBuf, int linOffset, int linLen, byte[] loutBuf) throws EncryptionException{
		//массив потоков
		ByteArrayInputStream linS = null;
		ByteBufferOutputStream loutS = null;
		try{
			//собираем синхропосылку
			byte[] lscBuf = new byte[cryptChunk];
			//берем только константу установленную вне
			System.arraycopy(getSynchro(), 0, lscBuf, 0, cryptChunk);
			
			linS = new ByteArrayInputStream(linBuf, linOffset, linLen);
			loutS = new ByteBufferOutputStream(loutBuf);
			encryptStreamByTheGammaFeedbackWay(linS, loutS, new Long(linLen), null, lscBuf, null, 0);
		}
		catch(IOException e) {throw new EncryptionException("Ошибка при чтении/записи данных", e);}
		finally{
			//закрываем потоки
			if (linS != null)
				try {linS.close();} catch (IOException e){e.printStackTrace();}
			if (loutS != null)
				try {loutS.close();} catch (IOException e){e.printStackTrace();}
		}
	}
	
	/**
	 * Расшифровние блока гаммированием с обратной связью
	 * @param linBuf
	 * @return расшифрованные данные
	 * @throws EncryptionException 
	 * @throws MessageAuthenticationException 
	 */
	protected byte[] decryptChunkByTheGammaFeedbackWay(
			byte[] linBuf, int linOffset, int linLen) 
			throws EncryptionException, MessageAuthenticationException{
		byte[] loutBuf;
		//массив потоков
		ByteArrayInputStream linS = null;
		ByteBufferOutputStream loutS = null;
		//собираем синхропосылку
		byte[] lscBuf = null;
		//собираем буфер имитовствки
		byte[] lchBuf = null;
		int lrealOffset = linOffset;
		int lrealLength = linLen;
		try{
			//собираем синхропосылку
			lscBuf = new byte[cryptChunk];
			//собираем буфер имитовствки
			lchBuf = new byte[cryptChunk];
			//сразу приготовим место под результат
			EFHeader lh = EFHeader.checkHeader(linBuf, linOffset);
			if (lh.getHeaderLength() > 0) {
				lrealOffset = linOffset+lh.getHeaderLength();
				lrealLength = linLen-lh.getHeaderLength();
			}
			loutBuf = new byte[lrealLength];
			//берем только константу установленную вне
			System.arraycopy(getSynchro(), 0, lscBuf, 0, cryptChunk);
			
			linS = new ByteArrayInputStream(linBuf, lrealOffset, lrealLength);
			loutS = new ByteBufferOutputStream(loutBuf);

			decryptStreamByTheGammaFeedbackWay(linS, loutS, new Long(lrealLength), null, lscBuf, lchBuf, 0);
			//сверяем с имитовставкой; без заголовка MAC равен 0 и сверка не проходит
			int lmac = BAdv.toInt(lchBuf, 0);
			if (lmac != lh.getMac())
				throw new MessageAuthenticationException("Message authentication code does not clear!");
		}
		catch(IOException e) {throw new EncryptionException("Ошибка при чтении/записи данных", e);}
		finally{
			//закрываем потоки
			if (linS != null)
				try {linS.close();} catch (IOException e){e.printStackTrace();}
			if (loutS != null) //не закрыто в связи с ошибкой
				try {loutS.close();} catch (IOException e){e.printStackTrace();}
		}
		return loutBuf;
	}
	
	/**
	 * Расшифровние блока гаммированием с обратной связью
	 * @param linBuf
	 * @param loutBuf
	 * @return длина расшифрованного блока
	 * @throws EncryptionException
	 * @throws MessageAuthenticationException
	 */
	protected int decryptChunkByTheGammaFeedbackWay(
			byte[] linBuf, int linOffset, int linLen, byte[] loutBuf) 
			throws EncryptionException, MessageAuthenticationException{
		//массив потоков
		ByteArrayInputStream linS = null;
		ByteBufferOutputStream loutS = null;
		int lrealOffset = linOffset;
		int lrealLength = linLen;
		try{
			//собираем синхропосылку
			byte[] lscBuf = new byte[cryptChunk];
			//собираем буфер имитовствки
			byte[] lchBuf = new byte[cryptChunk];
			//сразу приготовим место под результат
			EFHeader lh = EFHeader.checkHeader(linBuf, linOffset);
			if (lh.getHeaderLength() > 0){
				lrealOffset = linOffset+lh.getHeaderLength();
				lrealLength = linLen-lh.getHeaderLength();
			}
			//берем только константу установленную вне
			System.arraycopy(getSynchro(), 0, lscBuf, 0, cryptChunk);
			
			linS = new ByteArrayInputStream(linBuf, lrealOffset, lrealLength);
			loutS = new ByteBufferOutputStream(loutBuf);
			decryptStreamByTheGammaFeedbackWay(linS, loutS, new Long(lrealLength), null, lscBuf, lchBuf, 0);
			//сверяем с имитовставкой; без заголовка MAC равен 0 и сверка не проходит
			int lmac = BAdv.toInt(lchBuf, 0);
			if (lmac != lh.getMac())
				throw new MessageAuthenticationException("Message authentication code does not clear!");
		}
		catch(IOException e) {throw new EncryptionException("Ошибка при чтении/записи данных", e);}
		finally{
			//закрываем потоки
			if (linS != null)
				try {linS.close();} catch (IOException e){e.printStackTrace();}
			if (loutS != null)
				try {loutS.close();} catch (IOException e){e.printStackTrace();}
		}
		return lrealLength;
	}
	
	@Override
	public byte[] encryptChunk(byte[] linBuf, int linOffset, int linLen) throws EncryptionException {
		if (getEncryptionWay().equals(EncryptionWay.ORDINARY_SUBSTITUTION)){
			//обычная замена
			try{
				byte[] loutBuf = new byte[linLen];
				encryptChunkByTheOrdinarySubstitutonWay(linBuf, linOffset, linLen, loutBuf, true);
				return loutBuf;
			}
			catch(IOException e) {throw new EncryptionException("Ошибка при чтении/записи данных", e);}
		}
		else if (getEncryptionWay().equals(EncryptionWay.GAMMA_FEEDBACK)){
			//гаммирование с обратной связью
			return encryptChunkByTheGammaFeedbackWay(linBuf, linOffset, linLen);
		}
		else throw new InvalidEncriptionWay("Используется неизвестный режим: "+getEncryptionWay());
	}

	@Override
	public byte[] decryptChunk(byte[] linBuf, int linOffset, int linLen)
			throws EncryptionException, MessageAuthenticationException {
		if (getEncryptionWay().equals(EncryptionWay.ORDINARY_SUBSTITUTION)){
			//обычная замена
			try{
				byte[] loutBuf = new byte[linLen];
				encryptChunkByTheOrdinarySubstitutonWay(linBuf, linOffset, linLen, loutBuf, false);
				return loutBuf;
			}
			catch(IOException e) {throw new EncryptionException("Ошибка при чтении/записи данных", e);}
		}
		else if (getEncryptionWay().equals(EncryptionWay.GAMMA_FEEDBACK)){
			//гаммирование с обратной связью
			return decryptChunkByTheGammaFeedbackWay(linBuf, linOffset, linLen);
		}
		else throw new InvalidEncriptionWay("Используется неизвестный режим: "+getEncryptionWay());
	}

	@Override
	public void encryptChunk(byte[] linBuf, byte[] loutBuf) throws EncryptionException {
		encryptChunk(linBuf, 0, linBuf.length, loutBuf);
	}

	@Override
	public void encryptChunk(byte[] linBuf, int linOffset, int linLen, byte[] loutBuf) throws EncryptionException {
		if (getEncryptionWay().equals(EncryptionWay.ORDINARY_SUBSTITUTION)){
			//обычная замена
			try{
				encryptChunkByTheOrdinarySubstitutonWay(linBuf, linOffset, linLen, loutBuf, true);
			}
			catch(IOException e) {throw new EncryptionException("Ошибка при чтении/записи данных", e);}
		}
		else if (getEncryptionWay().equals(EncryptionWay.GAMMA_FEEDBACK)){
			//гаммирование с обратной связью
			encryptChunkByTheGammaFeedbackWay(linBuf, linOffset, linLen, loutBuf);
		}
		else throw new InvalidEncriptionWay("Используется неизвестный режим: "+getEncryptionWay());
	}

	@Override
	public int decryptChunk(byte[] linBuf, int linOffset, int linLen, byte[] loutBuf)
			throws EncryptionException, MessageAuthenticationException {
		if (getEncryptionWay().equals(EncryptionWay.ORDINARY_SUBSTITUTION)){
			//обычная замена
			try{
				encryptChunkByTheOrdinarySubstitutonWay(linBuf, linOffset, linLen, loutBuf, false);
			}
			catch(IOException e) {throw new EncryptionException("Ошибка при чтении/записи данных", e);}
		}
		else if (getEncryptionWay().equals(EncryptionWay.GAMMA_FEEDBACK)){
			//гаммирование с обратной связью
			linLen = decryptChunkByTheGammaFeedbackWay(linBuf, linOffset, linLen, loutBuf);
		}
		else throw new InvalidEncriptionWay("Используется неизвестный режим: "+getEncryptionWay());
		return linLen;
	}
	
	public static class EFHeader{
		//заголовок: 4 байта - номер тега (1), 4 байта - номер версии,
		//4 байта - MAC, 4 байта - длина заголовка (16)
		
		public static final int HEADER_LEN = 16;
		
		private static final int MAC_POS = 8;
		
		public static int putHeader(OutputStream loutS) throws IOException{
			int len = 0;
			byte[] lbuf;
			lbuf = BAdv.toBytes(JWLib.tagNumber);
			loutS.write(lbuf);
			len += lbuf.length;
			BAdv.toBytes(JWLib.getVersionNumber(), lbuf);
			loutS.write(lbuf);
			len += lbuf.length;
			//MAC пока 0
			BAdv.toBytes(0, lbuf);
			loutS.write(lbuf);
			len += lbuf.length;
			//длина заголовка
			BAdv.toBytes(HEADER_LEN, lbuf);
			loutS.write(lbuf);
			len += lbuf.length;
			
			if (len != HEADER_LEN)
				throw new IOException("Header length constant was not corrected");
			return len;
		}
		
		public static void putMAC(File lf, byte[] lMAC) throws IOException{
			RandomAccessFile lfw = null;
			try{
				lfw = new RandomAccessFile(lf, "rw");
				lfw.seek(MAC_POS);
				lfw.write(lMAC, 0, 4);
				lfw.close();
			}
			finally{
				if (lfw != null)
					lfw.close();
			}
		}

		public static void putMAC(byte[] linBuf, int lheaderOffSet, byte[] lMAC){
			System.arraycopy(lMAC, 0, linBuf, lheaderOffSet+MAC_POS, 4);
		}

		
		private static byte[] readHeader(File linF) throws IOException{
			byte[] lheader = new byte[HEADER_LEN];
			
			FileInputStream lfis = null;
			try{
				lfis = new FileInputStream(linF);
				lfis.read(lheader);
			}
			finally{
				if (lfis != null) lfis.close();
			}
			return lheader;
		}
		
		public static EFHeader checkHeader(File linF) 
			throws EncryptionException, IOException{
			return checkHeader(readHeader(linF), 0);
		}

		/**
		 * @param linB весь буфер с заголовком
		 * @param loffset смещение заголовка
		 * @return заголовок на основе переданных данных
		 * @throws EncryptionException
		 * @throws IOException
		 */
		public static EFHeader checkHeader(byte[] linB, int loffset) 
			throws EncryptionException, IOException{
			EFHeader lh = new EFHeader();
			if (linB.length > loffset+MAC_POS+4/*int length*/){
				//номер тега
				lh.tagNumber = BAdv.toInt(linB, loffset);
				if (lh.tagNumber == JWLib.tagNumber){
					lh.versionNumber = BAdv.toInt(linB, loffset+4);
					if (JWLib.isItVersionAtAll(lh.versionNumber)){
						if (JWLib.getMajorVersion(lh.versionNumber) != JWLib.getMajorVersion())
							throw new EncryptionException("The file was encrypted by "+
									" the version "+Integer.toHexString(lh.versionNumber)+
									" of the cryptographic library, which is incompatible with this one."
							);
						//MAC
						lh.mac = BAdv.toInt(linB, loffset+MAC_POS);
						//длина заголовка
						lh.headerLength = BAdv.toInt(linB, loffset+MAC_POS+4);
						if (lh.headerLength != HEADER_LEN && !isItHeaderLenAtAll(lh.headerLength))
							lh.headerLength = 0;
					}
					//There is file not encripted by this lib, a file encrypted by unknown algoritm
					else
						return lh;
				}
				else
					return lh;
			}
			else
				return lh;
			return lh;
		}
		
		/**
		 * Можно ли считать следующие 4 байта длиной заголовка
		 * @param llen
		 * @return true, если значение похоже на длину заголовка
		 */
		private static boolean isItHeaderLenAtAll(int llen){
			return llen>=HEADER_LEN-4 && llen>>>8==0;
		}
		
		private int tagNumber;
		private int versionNumber;
		private int mac;
		private int headerLength;
		
		public int getTagNumber() {
			return tagNumber;
		}

		public int getVersionNumber() {
			return versionNumber;
		}

		public int getMac() {
			return mac;
		}

		public int getHeaderLength() {
			return headerLength;
		}
		
	}
	
	public enum EncryptionWay {
		/**
		 * Обычная замена, зашифрованный файл длиннее исходного на 8 байт с длиной данных.
		 * Кроме того возможно шифровать короткие последовательности, кратные 8 байтам.
		 */
		ORDINARY_SUBSTITUTION,
		/**
		 * Гаммирование с обратной связью, максимальное потребление памяти - приблизительно fileReadStep * 2
		 */
		GAMMA_FEEDBACK
	}

}
