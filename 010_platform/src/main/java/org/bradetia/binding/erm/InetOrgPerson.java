/*
 * Accessors of a directory person's surname, mail and telephone number; the user password is held
 * as raw bytes, not text.
 */
package org.bradetia.binding.erm;

/** Person as held in the directory (inetOrgPerson). */
public interface InetOrgPerson extends X500EntryLink
{
    String getSurname();

    void setSurname( String surname );

    String getMail();

    void setMail( String mail );

    String getTelephoneNumber();

    void setTelephoneNumber( String telephoneNumber );

    byte[] getUserPassword();

    void setUserPassword( byte[] userPassword );
}
