package org.milerex.pkcs7;

import org.milerex.progress.SignerSettings;

/**
 * Клас за достъп до настройки, специфични за приложението за PKCS7 файлове
 *
 */
public final class Pkcs7Options extends SignerSettings
{

    public Pkcs7Options(String path)
    {
        super(path);
    }

    /**
     * Проверява дали да се презаписва съществуващ файл при подписване на един файл
     * 
     * @return true за да презаписва файлове
     */
    public final boolean getOverwriteOne()
    {
        boolean val = false;
        if (this.settings.getBoolean("OPTIONS", "OVERWRITE_ONE") != null)
        {
            val = this.settings.getBoolean("OPTIONS", "OVERWRITE_ONE");
        }
        return val;
    }

    /**
     * Задава параметър указващ дали да се презаписва съществуващ файл при подписване на един файл
     * 
     * @param value true - да се презаписва, false - да не се презаписва
     */
    public final void setOverwriteOne(boolean value)
    {
        this.settings.setBoolean("OPTIONS", "OVERWRITE_ONE", value, "OVERWRITE FILE IF DESTINATION EXIST");
        this.settings.save();
    }

    /**
     * Проверява дали да се презаписват съществуващи файлове при подписване на директория
     * 
     * @return true за да презаписва файлове
     */
    public final boolean getOverwriteDir()
    {
        boolean val = false;
        if (this.settings.getBoolean("OPTIONS", "OVERWRITE_DIR") != null)
        {
            val = this.settings.getBoolean("OPTIONS", "OVERWRITE_DIR");
        }
        return val;
    }

    /**
     * Задава параметър указващ дали да се презаписват съществуващи файлове при подписване на директория
     * 
     * @param value true - да се презаписват, false - да не се презаписват
     */
    public final void setOverwriteDir(boolean value)
    {
        this.settings.setBoolean("OPTIONS", "OVERWRITE_DIR", value, "OVERWRITE FILE IF DESTINATION EXIST");
        this.settings.save();
    }

    /**
     * Проверява дали съществува запис да се архивират файловете по едно
     * 
     * @return true за архивиране
     */
    public final boolean getArchiveOne()
    {
        boolean val = false;
        if (this.settings.getBoolean("OPTIONS", "ARCHIVE_ONE") != null)
        {
            val = this.settings.getBoolean("OPTIONS", "ARCHIVE_ONE");
        }
        return val;
    }

    /**
     * Задава параметър указващ дали да се архивират файловете по едно
     * 
     * @param value true за архивиране
     */
    public final void setArchiveOne(boolean value)
    {
        this.settings.setBoolean("OPTIONS", "ARCHIVE_ONE", value, "ARCHIVE FILE ONE");
        this.settings.save();
    }

    /**
     * Проверява дали съществува запис да се архивират файловете по директория
     * 
     * @return true за архивиране
     */
    public final boolean getArchiveDir()
    {
        boolean val = false;
        if (this.settings.getBoolean("OPTIONS", "ARCHIVE_DIR") != null)
        {
            val = this.settings.getBoolean("OPTIONS", "ARCHIVE_DIR");
        }
        return val;
    }

    /**
     * Задава параметър указващ дали да се архивират файловете по директория
     * 
     * @param value true за архивиране
     */
    public final void setArchiveDir(boolean value)
    {
        this.settings.setBoolean("OPTIONS", "ARCHIVE_DIR", value, "ARCHIVE FILE DIR");
        this.settings.save();
    }

    /**
     * Проверява дали да се запише attached тип при подписване по едно
     * 
     * @return true за attached
     */
    public final boolean getAttachedOne()
    {
        boolean val = false;
        if (this.settings.getBoolean("OPTIONS", "ATTACHED_ONE") != null)
        {
            val = this.settings.getBoolean("OPTIONS", "ATTACHED_ONE");
        }
        return val;
    }

    /**
     * Задава параметър указващ вид подпис при подписване на един файл
     * 
     * @param value true - ATTACHED / false - DETACHED
     */
    public final void setAttachedOne(boolean value)
    {
        this.settings.setBoolean("OPTIONS", "ATTACHED_ONE", value, "CREATE ATTACHED TYPE UPON SIGNING");
        this.settings.save();
    }

    /**
     * Проверява дали да се запише attached тип при подписване директория
     * 
     * @return true за attached / false за detached
     */
    public final boolean getAttachedDir()
    {
        boolean val = false;
        if (this.settings.getBoolean("OPTIONS", "ATTACHED_DIR") != null)
        {
            val = this.settings.getBoolean("OPTIONS", "ATTACHED_DIR");
        }
        return val;
    }

    /**
     * Задава параметър указващ вид подпис при подписване на директория
     * 
     * @param value true - ATTACHED / false - DETACHED
     */
    public final void setAttachedDir(boolean value)
    {
        this.settings.setBoolean("OPTIONS", "ATTACHED_DIR", value, "CREATE ATTACHED TYPE UPON SIGNING");
        this.settings.save();
    }

    /**
     * Проверява дали съществува запис да се слага още един подпис на файлове, които вече са подписани
     * 
     * @return true за да се преподписват файловете в директорията
     */
    public final boolean getOversignDir()
    {
        boolean value = false;
        if (this.settings.getBoolean("OPTIONS", "OVERSIGN_DIR") != null)
        {
            value = this.settings.getBoolean("OPTIONS", "OVERSIGN_DIR");
        }
        return value;
    }

    /**
     * Задава параметър указващ дали да се слага още един подпис на файлове, които вече са подписани
     * 
     * @param value true - OVERSIGN
     */
    public final void setOversignDir(boolean value)
    {
        this.settings.setBoolean("OPTIONS", "OVERSIGN_DIR", value, "OVERSIGN FILES IF THEY ARE ALREADY SIGNED");
        this.settings.save();
    }

    /**
     * Проверява дали съществува запис за удължаване на подписа на един файл
     * 
     * @return true за да удължа подписа на файл
     */
    public final boolean getExtendOne()
    {
        boolean value = false;
        if (this.settings.getBoolean("OPTIONS", "EXTEND_ONE") != null)
        {
            value = this.settings.getBoolean("OPTIONS", "EXTEND_ONE");
        }
        return value;
    }

    /**
     * Задава параметър удължавам ли подписа при подписване на единичен файл
     * 
     * @param value true - удължавам подписа
     */
    public final void setExtendOne(boolean value)
    {
        this.settings.setBoolean("OPTIONS", "EXTEND_ONE", value, "FLAG FOR EXTENDING SIGNATURE");
        this.settings.save();
    }

    /**
     * Проверява дали съществува запис за удължаване на подписа на всички файлове от директория
     * 
     * @return true да удължа подписа на файлове в директорията
     */
    public final boolean getExtendDir()
    {
        boolean value = false;
        if (this.settings.getBoolean("OPTIONS", "EXTEND_DIR") != null)
        {
            value = this.settings.getBoolean("OPTIONS", "EXTEND_DIR");
        }
        return value;
    }

    /**
     * Задава параметър удължавам ли подписа при подписване на файлове от директория
     * 
     * @param value true - удължавам подписа
     */
    public final void setExtendDir(boolean value)
    {
        this.settings.setBoolean("OPTIONS", "EXTEND_DIR", value, "FLAG FOR EXTENDING SIGNATURE");
        this.settings.save();
    }
}
